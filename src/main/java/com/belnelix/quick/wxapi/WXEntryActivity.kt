/*
 * Receives WeChat callback intents and hands each to the WeChat SDK for parsing. Any response is
 * posted on the default EventBus. The activity then closes itself. It finishes on every path: an
 * intent the SDK rejects, an incoming request, or a delivered response.
 */
package com.belnelix.quick.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.belnelix.plugins.image.data.Constants
import com.belnelix.quick.bean.OpenApiBean
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import org.greenrobot.eventbus.EventBus

/**
 * WeChat answers the app by starting this activity; the answer goes on to OpenApiPlugin.wechatApiResult.
 */
open class WXEntryActivity : Activity(), IWXAPIEventHandler {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handle(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent keeps getIntent in step with the newest callback instead of the one that first
        // created the activity.
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        if (!WXAPIFactory.createWXAPI(this, Constants.APP_ID).handleIntent(intent, this)) {
            finish()
        }
    }

    override fun onReq(req: BaseReq) {
        finish()
    }

    override fun onResp(resp: BaseResp) {
        EventBus.getDefault().post(OpenApiBean(resp))
        finish()
    }
}
