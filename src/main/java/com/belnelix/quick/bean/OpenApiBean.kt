package com.belnelix.quick.bean

import com.tencent.mm.opensdk.modelbase.BaseResp

/**
 * WeChat's answer, carried on EventBus from the app's WeChat entry activities to OpenApiPlugin.
 */
data class OpenApiBean(val resp: BaseResp)
