/*
 * Exercises the BelnelixImage plugin end to end through the bridge under Robolectric. It covers
 * the WebView client serving local and uploaded files, downloads as data URLs, gallery picking,
 * the crop screen, uploads, file info, version and album saving. Tests use call when one answer is
 * expected. They use send to get a callback id whose answers are read later with answers, stepping
 * asynchronous work forward with pump. Real images are written to disk by image. LocalServer
 * answers fixed paths with fixed status and body and records each request. bounds, part and md5
 * read results back.
 */
package com.belnelix.plugins.image

import android.Manifest
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import android.view.MotionEvent
import android.view.View
import android.webkit.WebResourceRequest
import androidx.exifinterface.media.ExifInterface
import com.belnelix.plugins.image.activity.CutImageActivity
import com.belnelix.plugins.image.utils.BitmapUtils
import com.belnelix.plugins.image.views.ClipView
import com.belnelix.plugins.image.views.CoverView
import com.belnelix.test.BridgeTest
import com.luck.picture.lib.basic.PictureSelectorSupporterActivity
import com.luck.picture.lib.config.SelectMimeType
import com.luck.picture.lib.config.SelectModeConfig
import com.luck.picture.lib.config.SelectorConfig
import com.luck.picture.lib.config.SelectorProviders
import com.luck.picture.lib.entity.LocalMedia
import com.luck.picture.lib.utils.DoubleUtils
import java.io.ByteArrayInputStream
import java.io.File
import java.net.URLEncoder
import java.security.MessageDigest
import java.time.Duration
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowSystemClock

/**
 * Native graphics makes Bitmap compress and decode produce real image bytes, which the size and
 * digest checks rely on.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BelnelixImagePluginTest : BridgeTest() {

    @Test
    fun theWebViewClientServesLocalFilesAndUploadedImagesAndPassesTheRestOn() {
        val png = image(File(activity.cacheDir, "a.png"), 40, 30, Bitmap.CompressFormat.PNG)
        // The client installed on the bridge WebView is called directly, as the WebView would call
        // it for each sub-resource.
        val client = shadowOf(bridge.webView).webViewClient

        // A cache-dir file, addressed by the localhost prefix followed by its file URL, comes back
        // byte for byte with status 200. The request's Origin is allowed.
        val local = client.shouldInterceptRequest(bridge.webView,
            request("http://localhost/file://${png.absolutePath}", mapOf("Origin" to "http://localhost")))!!
        assertEquals(200, local.statusCode)
        assertEquals("image/png", local.mimeType)
        assertEquals("http://localhost", local.responseHeaders["Access-Control-Allow-Origin"])
        assertArrayEquals(png.readBytes(), local.data.readBytes())
        // The app's own files stay out of the page's reach.
        val private = image(File(activity.filesDir, "p.png"), 4, 4, Bitmap.CompressFormat.PNG)
        // The answer is a non-null 404, not null, so the WebView uses it instead of loading the
        // URL itself.
        assertEquals(404, client.shouldInterceptRequest(bridge.webView, request("http://localhost/file://${private.absolutePath}"))!!.statusCode)

        // The upload sends under key k1 a copy compressed to a 20-pixel longer side. Afterwards a
        // request on another host for the same key k1 is answered from those uploaded bytes: a
        // 20-pixel JPEG, not the 40x30 PNG.
        LocalServer(mapOf("//v0.api.upyun.com/example-bucket/k1" to (200 to ByteArray(0)))).use { server ->
            val url = server.url("//v0.api.upyun.com/example-bucket/k1")
            val upload = call("BelnelixImage", "upload", """{"url":"$url","filePath":"${compressed(png, 20)}","name":"n"}""")
            assertTrue(upload.toString(), upload.getBoolean("success"))
        }
        val cdn = client.shouldInterceptRequest(bridge.webView, request("https://cdn.example/k1", mapOf("Origin" to "https://example.org")))!!
        val size = bounds(cdn.data.readBytes())
        assertEquals("image/jpeg" to 20, size.outMimeType to maxOf(size.outWidth, size.outHeight))
        // Unlike the local file, this response carries no CORS header even though the request sent
        // an Origin.
        assertFalse(cdn.responseHeaders.containsKey("Access-Control-Allow-Origin"))

        // A URL matching neither form goes on to the bridge's usual handling, which still serves
        // the bridge script with a JavaScript type.
        val other = client.shouldInterceptRequest(bridge.webView, request("http://localhost/cordova.js"))!!
        assertEquals("application/javascript", other.mimeType)
    }

    @Test
    fun downloadGivesTheImagesAsDataUrls() {
        val a = image(File(activity.filesDir, "a.png"), 4, 4, Bitmap.CompressFormat.PNG)
        val b = image(File(activity.filesDir, "b.jpeg"), 4, 4, Bitmap.CompressFormat.JPEG)
        // Both the localhost file form and a bare absolute path are accepted, and the answers keep
        // the order of paths.
        val data = call("BelnelixImage", "download", """{"paths":["http://localhost/file://$a","$b"]}""")
            .data().getJSONArray("data")
        // The PNG goes out unchanged, so its data URL is exactly Base64 of the file's bytes. For
        // the JPEG only the prefix is checked.
        assertEquals("data:image/png;base64," + java.util.Base64.getEncoder().encodeToString(a.readBytes()), data.getString(0))
        assertTrue(data.getString(1).startsWith("data:image/jpeg;base64,"))
    }

    @Test
    fun chooseImageAsksForStorageThenOpensTheGalleryAndResolvesThePicks() {
        val picked = toGallery("chooseImage", """{"maxCount":3,"minCount":1,"compressed":{"maxWH":800}}""")
        // answerPermission is true only if the notice was showing and closed once permission was
        // granted.
        assertTrue(answerPermission(granted = true))
        val config = openedGallery()
        assertEquals(3 to 1, config.maxSelectNum to config.minSelectNum)
        // Calling the gallery's result listener delivers two picks as the library does after a
        // user chooses them.
        config.onResultCallListener.onResult(arrayListOf(media("/sdcard/a.jpg", 30, 20, 111), media("/sdcard/b.png", 5, 6, 222)))
        val files = answers(picked).single().data().getJSONArray("tempFiles")
        assertEquals(2, files.length())
        val first = files.getJSONObject(0)
        // path is the localhost file form of the real path, so the page can load it through the
        // WebView client. originPath keeps the plain path, and createTime comes from
        // dateAddedTime.
        assertEquals("/sdcard/a.jpg", first.getString("originPath"))
        assertEquals("http://localhost/file:///sdcard/a.jpg", first.getString("path"))
        assertEquals(listOf(30, 20, 111), listOf(first.getInt("width"), first.getInt("height"), first.getInt("createTime")))

        shadowOf(activity).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val refused = toGallery("chooseImage", """{"compressed":{}}""")
        // After a denial, the call still resolves, with an empty tempFiles list rather than an
        // error.
        assertFalse(answerPermission(granted = false))
        assertEquals(0, answers(refused).single().data().getJSONArray("tempFiles").length())

        // A maxWH that is not a number makes the call answer with an error.
        assertTrue(call("BelnelixImage", "chooseImage", """{"compressed":{"maxWH":"big"}}""").has("error"))
    }

    @Test
    fun chooseVideoOpensTheGalleryForOneVideo() {
        // Granting storage beforehand skips the permission step, so one pump reaches the gallery.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        val id = toGallery("chooseVideo", """{"maxSecond":30,"minSecond":5}""")
        pump()
        val config = openedGallery()
        assertEquals(SelectMimeType.ofVideo(), config.chooseMode)
        assertEquals(SelectModeConfig.SINGLE, config.selectionMode)
        // Seconds in the options become milliseconds in the config: 30 becomes 30000 and 5 becomes
        // 5000.
        assertEquals(30_000 to 5_000, config.selectMaxDurationSecond to config.selectMinDurationSecond)
        config.onResultCallListener.onResult(arrayListOf(media("/sdcard/v.mp4", 640, 480, 333)))
        val video = answers(id).single().data().getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("http://localhost/file:///sdcard/v.mp4", video.getString("path"))
    }

    @Test
    fun editImageCropsInTheCutScreenAndAnswersThroughCutRes() {
        val src = image(File(activity.filesDir, "big.png"), 300, 200, Bitmap.CompressFormat.PNG)
        // A resize of 100 by 50 asks for a 2:1 crop frame. The plugin starts the cut screen for a
        // result.
        val id = send("BelnelixImage", "editImage", """{"src":"http://localhost/file://$src","resize":{"width":100,"height":50}}""")
        pump()
        val started = shadowOf(activity).nextStartedActivityForResult.intent
        // The recorded intent is replayed into a real CutImageActivity, because Robolectric
        // records started activities but does not launch them.
        val cut = Robolectric.buildActivity(CutImageActivity::class.java, started).setup().get()
        pump()
        val coverView = cut.findViewById<CoverView>(R.id.coverview)
        // The ClipView is found among the CoverView's children by type; its frame size is what the
        // answer must report.
        val clipView = (0 until coverView.childCount).map { coverView.getChildAt(it) }.filterIsInstance<ClipView>().single()
        cut.findViewById<View>(R.id.save_cut_image).performClick()
        // The cut screen's result code and data are handed back to the host activity by hand,
        // which is what resolves the plugin call.
        shadowOf(activity).receiveResult(started, shadowOf(cut).resultCode, shadowOf(cut).resultIntent)
        val res = answers(id).single().data()
        assertEquals(clipView.getClipWidth() to clipView.getClipHeight(), res.getInt("width") to res.getInt("height"))
        // The frame need not be 100 by 50 pixels, only of ratio 2 within 0.05.
        assertEquals(2.0, clipView.getClipWidth().toDouble() / clipView.getClipHeight(), 0.05)
        assertTrue(res.getJSONObject("transform").has("scale"))
        // The cropped file sits directly in the cache dir, and its decoded width matches the
        // answer's width.
        val path = res.getString("path").removePrefix("http://localhost/file://")
        assertEquals(activity.cacheDir, File(path).parentFile)
        assertEquals(res.getInt("width"), bounds(File(path).readBytes()).outWidth)

        // This time there is no resize and the path is bare. Pressing back cancels, and the call
        // resolves with empty data rather than an error.
        val back = send("BelnelixImage", "editImage", """{"src":"$src"}""")
        pump()
        val again = shadowOf(activity).nextStartedActivityForResult.intent
        val cancelled = Robolectric.buildActivity(CutImageActivity::class.java, again).setup().get()
        cancelled.onBackPressed()
        shadowOf(activity).receiveResult(again, shadowOf(cancelled).resultCode, shadowOf(cancelled).resultIntent)
        assertEquals(0, answers(back).single().data().length())

        // With no src, editImage opens the gallery first, then starts the cut screen on the chosen
        // file's path.
        shadowOf(activity).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        toGallery("editImage", "{}")
        pump()
        openedGallery().onResultCallListener.onResult(arrayListOf(media(src.absolutePath, 300, 200, 1)))
        pump()
        val chosen = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(src.absolutePath, chosen.getStringExtra(CutImageActivity.INTENT_PATH))
    }

    @Test
    fun theCutScreenSurvivesAnImageOrMaskThatFailsToLoad() {
        val uncaught = mutableListOf<Throwable>()
        val before = Thread.getDefaultUncaughtExceptionHandler()
        // Errors thrown on other threads are collected instead of ending the run. The list is
        // locked because those threads add to it while the test reads it.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> synchronized(uncaught) { uncaught.add(e) } }
        try {
            // An image that can't be fetched closes the loading dialog and leaves the screen.
            val failed = cutScreen("/missing/photo.png", null)
            // The dialog is taken right after setup, before the failed load can dismiss it.
            val dialog = ShadowDialog.getLatestDialog()
            waitFor { !dialog.isShowing }
            assertTrue(failed.isFinishing)

            // A mask that can't be fetched leaves the plain clip frame.
            val src = image(File(activity.filesDir, "m.png"), 300, 200, Bitmap.CompressFormat.PNG)
            val masked = cutScreen(src.absolutePath, "/missing/mask.png")
            val coverView = masked.findViewById<CoverView>(R.id.coverview)
            val clipView = (0 until coverView.childCount).map { coverView.getChildAt(it) }.filterIsInstance<ClipView>().single()
            // mMaskUrl returning to null is taken as the sign that the failed mask was dropped.
            waitFor { clipView.mMaskUrl == null }

            // A file that isn't an image gives an empty screen that takes touches and ignores save.
            val empty = cutScreen(File(activity.filesDir, "notes.txt").apply { writeText("text") }.absolutePath, null)
            val emptyCover = empty.findViewById<CoverView>(R.id.coverview)
            // A full down, move and up gesture at (5, 5) runs touch handling with no bitmap
            // loaded.
            for (action in listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP)) {
                emptyCover.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 5f, 5f, 0))
            }
            empty.findViewById<View>(R.id.save_cut_image).performClick()
            assertFalse(empty.isFinishing)
            // Comparing against an empty list puts any stray exception into the failure message.
            assertEquals(emptyList<Throwable>(), synchronized(uncaught) { uncaught.toList() })
        } finally {
            // The earlier handler is restored even when an assertion fails, so later tests keep
            // it.
            Thread.setDefaultUncaughtExceptionHandler(before)
        }
    }

    @Test
    fun uploadPostsTheFileWithProgressAndCompressesWhenAsked() {
        val png = image(File(activity.filesDir, "up.png"), 40, 30, Bitmap.CompressFormat.PNG)
        val jpg = image(File(activity.filesDir, "photo.jpg"), 400, 300, Bitmap.CompressFormat.JPEG)
        // Orientation 6 is written into the JPEG so the compressed upload can be checked for
        // keeping it.
        ExifInterface(jpg.absolutePath).apply { setAttribute(ExifInterface.TAG_ORIENTATION, "6"); saveAttributes() }
        // /ok answers 200 and /fail answers 500, both with empty bodies.
        LocalServer(mapOf("/ok" to (200 to ByteArray(0)), "/fail" to (500 to ByteArray(0)))).use { server ->
            val filePath = "http://localhost/file://$png"
            val ok = call("BelnelixImage", "upload", """{"url":"${server.url("/ok")}","filePath":"$filePath","name":"f",
                "formData":{"policy":"p1"},"timeout":5000}""")
            assertTrue(ok.getBoolean("success"))
            // ISO-8859-1 maps every byte to one char, so the multipart body can be searched as
            // text and cut back into exact bytes.
            val body = String(server.requests.single().second, Charsets.ISO_8859_1)
            // Each formData entry becomes its own part: the field name ends its header line and
            // the value follows the blank line.
            assertTrue(body.contains("name=\"policy\"\r\n") && body.contains("\r\n\r\np1\r\n"))
            // The file part holds the original 40-pixel-wide PNG, since no compression was asked
            // for.
            assertEquals(40, bounds(part(server.requests.single().second, "file")).outWidth)
            // Progress reaches the page as script events keyed by the file path exactly as given.
            assertTrue(scripts.any { it.contains("\"uploadProgress:$filePath\"") })

            // A 500 from the server resolves with success false rather than an error answer.
            assertFalse(call("BelnelixImage", "upload", """{"url":"${server.url("/fail")}","filePath":"$filePath","name":"f"}""")
                .getBoolean("success"))

            // The 400x300 JPEG is asked for at a 100-pixel longer side. maxOf keeps the check true
            // whether or not the orientation tag led to rotated pixels.
            call("BelnelixImage", "upload", """{"url":"${server.url("/ok")}","filePath":"${compressed(jpg, 100)}","name":"f"}""")
            val sent = part(server.requests.last().second, "file")
            val size = bounds(sent)
            assertEquals("image/jpeg" to 100, size.outMimeType to maxOf(size.outWidth, size.outHeight))
            // The re-encoded bytes still carry orientation 6, so EXIF survives compression.
            assertEquals(6, ExifInterface(ByteArrayInputStream(sent)).getAttributeInt(ExifInterface.TAG_ORIENTATION, 0))
        }
    }

    @Test
    fun fileInfoGivesTheDigestTypeSizeAndSuffix() {
        val png = image(File(activity.filesDir, "info.png"), 40, 30, Bitmap.CompressFormat.PNG)
        // With no algorithm named, digest is MD5 as lower-case hex, matching md5 below.
        val plain = call("BelnelixImage", "fileInfo", """{"filePath":"http://localhost/file://$png"}""").data()
        assertEquals(md5(png.readBytes()), plain.getString("digest"))
        // fileSize comes back as a string equal to the byte length, and suffix is the extension
        // without its dot.
        assertEquals(listOf("image/png", png.length().toString(), "png"),
            listOf(plain.getString("mimeType"), plain.getString("fileSize"), plain.getString("suffix")))

        // For a compression URL, the info describes the compressed bytes. The digest must match
        // compressPic run with the same 20, 80 and JPEG settings, and the suffix follows the
        // requested format.
        val small = call("BelnelixImage", "fileInfo", """{"filePath":"${compressed(png, 20)}"}""").data()
        val compressedBytes = BitmapUtils.compressPic(png.absolutePath, 20, 80, Bitmap.CompressFormat.JPEG)!!
        assertEquals(md5(compressedBytes) to "jpeg", small.getString("digest") to small.getString("suffix"))

        // Naming sha1 does not fail the call; the digest field carries that message string
        // instead.
        val other = call("BelnelixImage", "fileInfo", """{"filePath":"$png","digestAlgorithm":"sha1"}""").data()
        assertEquals("sha1 is not implementation", other.getString("digest"))
    }

    @Test
    fun versionIsOneZeroZero() {
        assertEquals("1.0.0", call("BelnelixImage", "version").data().getString("version"))
    }

    @Test
    fun saveToAlbumDownloadsThenInsertsIntoTheAlbum() {
        // Saving needs mounted external storage and a MediaStore provider. The provider keeps each
        // insert in a file the test can read back.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val album = Robolectric.setupContentProvider(MediaStoreProvider::class.java, MediaStore.AUTHORITY)
        val png = image(File(activity.filesDir, "s.png"), 8, 8, Bitmap.CompressFormat.PNG).readBytes()
        // The video body is 3000 bytes all set to 1, so the saved copy can be compared byte for
        // byte.
        LocalServer(mapOf("/s.png" to (200 to png), "/v.mp4" to (200 to ByteArray(3000) { 1 }))).use { server ->
            val image = finalAnswer(send("BelnelixImage", "saveToAlbum", """{"url":"${server.url("/s.png")}","type":"image","name":"pic"}"""))
            assertTrue(image.toString(), image.getBoolean("success"))
            // totalBytes in the answer equals the size of the served PNG.
            assertEquals(png.size, image.getInt("totalBytes"))
            val video = finalAnswer(send("BelnelixImage", "saveToAlbum", """{"url":"${server.url("/v.mp4")}","type":"video","name":"clip"}"""))
            assertTrue(video.toString(), video.getBoolean("success"))
            // Images go to the image collection and videos to the video collection, in save order;
            // album.files keeps the same order.
            val inserted = shadowOf(activity.contentResolver).insertStatements.map { it.uri }
            assertEquals(listOf(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStore.Video.Media.EXTERNAL_CONTENT_URI), inserted)
            assertEquals(8, bounds(album.files[0].readBytes()).outWidth)
            assertArrayEquals(ByteArray(3000) { 1 }, album.files[1].readBytes())

            val missing = send("BelnelixImage", "saveToAlbum", """{"url":"${server.url("/none.png")}","type":"image","name":"pic"}""")
            // A missing file still sends answers with success true first. So answers are fetched
            // again, each time waiting for one more, until the last one fails. Its message is the
            // server's status text.
            var got = answers(missing)
            while (got.last().getBoolean("success")) got = answers(missing, got.size + 1)
            assertEquals("Not Found", got.last().errorMessage())

            // The same URL with the name ab gives an error answer, unlike pic.
            assertTrue(call("BelnelixImage", "saveToAlbum", """{"url":"${server.url("/s.png")}","type":"image","name":"ab"}""").has("error"))
        }
    }

    /**
     * Opens the cut screen straight from its intent builder with a 100 by 50 target and an
     * optional mask, without going through the plugin.
     */
    private fun cutScreen(path: String, mask: String?): CutImageActivity =
        Robolectric.buildActivity(CutImageActivity::class.java, CutImageActivity.buildIntent(activity, path, mask, 100, 50)).setup().get()

    /** Runs the main looper until [done] holds, for at most ten seconds. */
    private fun waitFor(done: () -> Boolean) {
        // Each pass runs queued main-thread work, then sleeps so work on other threads can
        // progress. The final assert fails the test if the deadline came first.
        val deadline = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < deadline) {
            pump()
            Thread.sleep(10)
        }
        assertTrue(done())
    }

    /** Android's MediaStore, which the tests lack: it keeps each inserted item in a file. */
    class MediaStoreProvider : ContentProvider() {
        val files = mutableListOf<File>()
        override fun onCreate() = true
        override fun insert(uri: Uri, values: ContentValues?): Uri {
            // Each insert adds a new file slot and returns the URI with its index as id, so ids
            // run 0, 1, 2 in insert order.
            files.add(File(context!!.filesDir, "media-${files.size}"))
            return ContentUris.withAppendedId(uri, files.size - 1L)
        }
        /**
         * Writes through this descriptor reach the file kept for the id parsed from the URI.
         */
        override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
            ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode))
        /**
         * Any query returns one row whose _data column, MediaStore's file-path column, holds that
         * file's path.
         */
        override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, order: String?) =
            MatrixCursor(arrayOf("_data")).apply { addRow(arrayOf(file(uri).absolutePath)) }
        /**
         * Updates and deletes report one row changed and change nothing.
         */
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 1
        override fun delete(uri: Uri, selection: String?, args: Array<out String>?) = 1
        override fun getType(uri: Uri): String? = null
        private fun file(uri: Uri) = files[ContentUris.parseId(uri).toInt()]
    }

    /** A call that opens the gallery, which ignores an open within 600 ms of the last (in any test). */
    private fun toGallery(method: String, options: String): String {
        // The shadow clock advances until DoubleUtils stops seeing a fast double click, then one
        // second more, so the coming open lands outside the window.
        while (DoubleUtils.isFastDoubleClick()) ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        return send("BelnelixImage", method, options)
    }

    /** Answers the storage permission request as the system does; tells whether the notice was showing. */
    private fun answerPermission(granted: Boolean): Boolean {
        // Pumping first lets the permission request and its notice popup appear.
        pump()
        val notice = shadowOf(activity.application).latestPopupWindow.isShowing
        val request = shadowOf(activity).lastRequestedPermission
        val result = if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
        // On a grant, the shadow also records the permission, so later permission checks see it.
        if (granted) shadowOf(activity).grantPermissions(*request.requestedPermissions)
        // Every requested permission gets the same result.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size) { result })
        pump()
        // True only when the notice was up before the answer and gone after it.
        return notice && !shadowOf(activity.application).latestPopupWindow.isShowing
    }

    private fun openedGallery(): SelectorConfig {
        // The newest started activity comes first; the rest are drained.
        val newest = generateSequence { shadowOf(activity).nextStartedActivity }.toList().first()
        // The newest activity must be the gallery library's host activity; the config it opens
        // with is read from the library's singleton.
        assertEquals(PictureSelectorSupporterActivity::class.java.name, newest.component!!.className)
        return SelectorProviders.getInstance().selectorConfig
    }

    /**
     * Only the fields these answers read are set: real path, size and date added.
     */
    private fun media(path: String, width: Int, height: Int, added: Long) = LocalMedia().apply {
        realPath = path
        this.width = width
        this.height = height
        dateAddedTime = added
    }

    /** The bytes of the multipart part [name] in [body]. */
    private fun part(body: ByteArray, name: String): ByteArray {
        val text = String(body, Charsets.ISO_8859_1)
        // The part's data starts after the first blank line following its name and ends before the
        // CRLF and dashes of the next boundary. For policy that gives p1.
        val start = text.indexOf("\r\n\r\n", text.indexOf("name=\"$name\"")) + 4
        return text.substring(start, text.indexOf("\r\n--", start)).toByteArray(Charsets.ISO_8859_1)
    }

    /**
     * Each byte prints as two hex digits, so -1 gives ff and a 16-byte MD5 gives 32 characters.
     */
    private fun md5(bytes: ByteArray) = MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }

    /**
     * A plain GET sub-resource request carrying only the given headers.
     */
    private fun request(url: String, headers: Map<String, String> = emptyMap()) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = headers
    }

    private fun image(file: File, width: Int, height: Int, format: Bitmap.CompressFormat): File {
        // A blank ARGB bitmap is compressed at quality 90 in the given format; only its size and
        // format matter here.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        return file
    }

    /** The localhost URL of [file] asking for a JPEG whose longer side is at most [maxWH]. */
    private fun compressed(file: File, maxWH: Int) = "http://localhost/file://${file.absolutePath}?__c=" +
        URLEncoder.encode("""{"maxWH":$maxWH,"quality":80,"format":"jpeg"}""", "UTF-8")

    /**
     * inJustDecodeBounds fills in width, height and mime type without allocating pixels. The
     * decode returns null, but the options object holds the answer.
     */
    private fun bounds(bytes: ByteArray) = BitmapFactory.Options().apply {
        inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(bytes, 0, bytes.size, this)
    }
}
