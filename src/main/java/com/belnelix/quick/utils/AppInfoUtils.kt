/*
 * Reads this app's version name and version code from the PackageManager, and opens the system
 * installer for an APK file; both version lookups swallow any exception and fall back to null or
 * "0".
 */
package com.belnelix.quick.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import java.io.File

class AppInfoUtils {

    /**
     * 获取App versionName
     */
    fun getAppVersionName(context: Context): String? {
        var versionName: String? = null
        try {
            versionName = context.packageManager.getPackageInfo(context.packageName, 0).versionName
        } catch (e: Exception) {
        }

        return versionName
    }

    /**
     * 获取App versionCode
     */
    fun getAppVersionCode(context: Context): String {
        var versionCode: Long = 0L
        try {
            // PackageInfo.getLongVersionCode exists only from API 28.
            versionCode = PackageInfoCompat.getLongVersionCode(context.packageManager.getPackageInfo(context.packageName, 0))
        } catch (e: Exception) {
        }

        // On any lookup failure versionCode stays 0L, so the result is "0".
        return "" + versionCode
    }

    fun installApk(context: Context, apkPath: String?) {
        val intent = Intent(Intent.ACTION_VIEW)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            val contentUri: Uri?
            val apkFile = File(apkPath)
            // Lets the installer start even when context is not an Activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // The authority must match a FileProvider declared in the manifest, otherwise
            // getUriForFile throws IllegalArgumentException.
            contentUri = FileProvider.getUriForFile(context, "com.belnelix.quick", apkFile)
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive")
        } else {
            intent.setDataAndType(
                Uri.fromFile(File(apkPath)),
                "application/vnd.android.package-archive"
            )
        }
        context.startActivity(intent)
    }
}
