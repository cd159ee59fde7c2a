package com.belnelix.quick.wxapi

/**
 * WeChat answers a payment by starting this activity.
 */
class WXPayEntryActivity : WXEntryActivity()
