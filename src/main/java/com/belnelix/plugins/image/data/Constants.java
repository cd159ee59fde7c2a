/*
 * Holds shared string constants: an application identifier and a prefix for file URLs.
 */
package com.belnelix.plugins.image.data;

/**
 * class name：Constants
 */

public class Constants {
    public final static String APP_ID ="YOUR_WECHAT_APP_ID";

    // 图片前缀保护
    public final static String HTTP_FILE_PREFIX = "http://localhost/file://";
}
