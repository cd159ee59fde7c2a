/*
 * Lets the user crop an image to a target width and height, with an optional mask, and returns the
 * crop to the caller as JSON. The caller starts it with an intent from buildIntent. onCreate
 * unwraps the incoming path and loads the bitmap, reading local files directly and everything else
 * through Glide. It then hands the bitmap to CoverView. The save button clips the current view,
 * caches the clipped bitmap, packs an ImageClipRes into the INTENT_RES extra and finishes with
 * RESULT_OK.
 */
package com.belnelix.plugins.image.activity

import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.Theme
import com.bumptech.glide.Glide
import com.belnelix.plugins.image.R
import com.belnelix.plugins.image.data.ImageClipRes
import com.belnelix.plugins.image.utils.FileUtils
import com.belnelix.plugins.image.views.CoverView
import java.io.File
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class CutImageActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cut_image)
        val coverView = findViewById<CoverView>(R.id.coverview);
        findViewById<AppCompatTextView>(R.id.title).text = "裁切图片"
        findViewById<AppCompatImageView>(R.id.back).setOnClickListener {
            onBackPressed()
        }
        findViewById<View>(R.id.save_cut_image).setOnClickListener {
            // Without an image there is nothing to save.
            val clipBitmap = coverView.clip() ?: return@setOnClickListener
            // The JSON carries CoverView's transform, the clipped bitmap's pixel size and the
            // cached file path. The path gets the same localhost wrapper that onCreate strips from
            // incoming paths.
            val data = Intent().putExtra(
                    INTENT_RES, Json.encodeToString(
                    ImageClipRes(
                            coverView.transform,
                            clipBitmap.width,
                            clipBitmap.height,
                            "http://localhost/file://" + FileUtils.saveBitmapToCache(this, clipBitmap),
                    )
            )
            )
            // The bitmap is recycled only after it has been written to the cache and its size
            // read.
            clipBitmap.recycle()
            setResult(RESULT_OK, data)
            finish()
        }
        intent.getStringExtra(INTENT_PATH)?.let {
            var path = it
            // If the caller left out a size, each dimension falls back to 1.
            val w = intent.getIntExtra(INTENT_WIDTH, 1)
            val h = intent.getIntExtra(INTENT_HEIGHT, 1)
            val maskUrl = intent.getStringExtra(INTENT_MASK)
            // Local files arrive wrapped in a localhost URL; protocol-relative remote paths get "http:"
            if (path.startsWith("http://localhost/file://")) {
                path = Uri.parse(path.replace("http://localhost/file://", "")).path.toString()
            } else if (path.startsWith("//images.cdn.example/")) {
                path = "http:$path";
            }
            // The dialog cannot be cancelled, so it blocks the screen until the bitmap is set or
            // loading fails.
            val dialog = MaterialDialog.Builder(this)
                    .cancelable(false)
                    .theme(Theme.LIGHT)
                    .widgetColorRes(R.color.main)
                    .title("加载中···")
                    .show()
            // A remote URL is not an existing file, so it falls through to the Glide branch.
            val file = File(path)
            if (file.exists()) {
                // Local files are decoded synchronously on the main thread.
                coverView.initImage(BitmapFactory.decodeFile(file.absolutePath), w, h, maskUrl)
                dialog.dismiss()
            } else {
                // Glide's submit().get() blocks until the image loads, so it runs off the main
                // thread. Any failure closes the dialog and leaves the screen, on the main thread.
                GlobalScope.launch(CoroutineExceptionHandler { coroutineContext, throwable ->
                    runOnUiThread {
                        dialog.dismiss()
                        onBackPressed()
                    }
                }) {
                    val bitmap = Glide.with(this@CutImageActivity).asBitmap().load(path).submit().get()
                    withContext(Dispatchers.Main) {
                        // CoverView is a view, so initImage runs back on the main thread.
                        coverView.initImage(bitmap, w, h, maskUrl)
                        dialog.dismiss()
                    }
                }
            }
        }
    }

    companion object {

        /**
         * These are the extra keys shared by buildIntent, onCreate and the result Intent;
         * INTENT_RES holds the encoded ImageClipRes.
         */
        const val INTENT_PATH = "INTENT_PATH"
        const val INTENT_WIDTH = "INTENT_WIDTH"
        const val INTENT_HEIGHT = "INTENT_HEIGHT"
        const val INTENT_MASK = "INTENT_MASK"
        const val INTENT_RES = "INTENT_RES"

        /**
         * The mask may be null. It is read back as the mask URL passed to CoverView.initImage.
         */
        fun buildIntent(context: Context, path: String, mask: String?, width: Int, height: Int) =
                Intent(context, CutImageActivity::class.java)
                        .putExtra(INTENT_PATH, path)
                        .putExtra(INTENT_WIDTH, width)
                        .putExtra(INTENT_MASK, mask)
                        .putExtra(INTENT_HEIGHT, height)
    }

}
