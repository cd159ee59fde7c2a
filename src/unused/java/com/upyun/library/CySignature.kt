/*
 * Builds signing requests for local files, sends them in one batch through the Http client, and
 * joins each returned signature with the local file data. signatures() checks the inputs and turns
 * each UploadInfo into a SignatureReq through toSignature(), which hashes the file with md5() and
 * hexDigits() and resolves its type with getMimeType(). The results are SignatureUploadInfo
 * records that are ready for upload.
 */
package com.upyun.library

import android.os.Build
import com.upyun.library.bean.FileType
import com.upyun.library.bean.MimeType
import com.upyun.library.bean.SignatureReq
import com.upyun.library.bean.SignatureUploadInfo
import com.upyun.library.bean.UploadInfo
import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

class CySignature(var http:Http) {
    /**
     * Reads the whole file into memory to hash it. The storage key is businessId/md5.ext, so
     * identical content under one businessId gives the same key, e.g. 12/<md5>.png.
     */
    private fun UploadInfo.toSignature(): SignatureReq {
        val mimeType = getMimeType(path)
        val file = File(path)
        val md5 = md5(file.readBytes())
        return SignatureReq(
            business,
            mimeType.mime.split("/").firstOrNull(),
            "${businessId}/${md5}.${mimeType.ext}",
            md5,
            path,
            mimeType.mime,
            file.length(),
            originPath
        )
    }

    private fun md5(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("MD5")
        digest.update(bytes)
        val messageDigest = digest.digest()
        return String(this.hexDigits(messageDigest))
    }

    private val hexDigits = charArrayOf(
        '0',
        '1',
        '2',
        '3',
        '4',
        '5',
        '6',
        '7',
        '8',
        '9',
        'a',
        'b',
        'c',
        'd',
        'e',
        'f'
    )

    // Converts the 16-byte digest into 32 lowercase hex characters
    private fun hexDigits(byte: ByteArray): CharArray {
        // Each byte gives two characters, high nibble first. Masking with 15 drops sign extension,
        // so byte 0xAB (Int -85) gives 'a' then 'b'. The fixed 16 matches the MD5 digest length.
        val size = 16
        val charArray = CharArray(32)
        var first = 0
        for (aBuf in 0..size - 1) {
            val second = byte[aBuf].toInt()
            charArray[first++] = hexDigits[second ushr 4 and 15]
            charArray[first++] = hexDigits[second and 15]
        }
        return charArray
    }

    private fun getMimeType(path: String): MimeType {
        val file = File(path)
        val ext = file.extension
        // A type found by FileMimeType wins. The platform lookups below run only when it returns
        // null.
        val fileMimeType = FileMimeType(path).mimeType
        if(fileMimeType != null){
            return fileMimeType
        }
        val mimeType = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Files.probeContentType(file.toPath())
        } else {
            // Before Android O, this uses the content type guessed by a URL connection and closes
            // the connection's input stream right after reading it.
            file.toURI().toURL().openConnection().run { contentType.also { getInputStream().close() } }
        }
        if (mimeType != null)
            return MimeType(
                mimeType,
                ext, when (mimeType) {
                    "image/jpeg" -> FileType.CYMimeTypeFileTypeJpg
                    "image/webp" -> FileType.CYMimeTypeFileTypeWebp
                    "image/gif" -> FileType.CYMimeTypeFileTypeGif
                    "image/png" -> FileType.CYMimeTypeFileTypePng
                    else -> FileType.CYMimeTypeFileTypeText
                }
            )
        // When no type is detected, the generic "application" is used with the file's own
        // extension.
        return MimeType("application", ext, FileType.CYMimeTypeFileTypeText)
    }


    fun signatures(uploadInfo: List<UploadInfo>): List<SignatureUploadInfo>? {
        // Checks the whole list before any hashing, so one missing path or business stops the
        // batch before any network call.
        uploadInfo.forEach {
            it.path ?: throw Throwable("签名错误 file is null")
            it.business ?: throw Throwable("签名错误 file is null")
        }
        val sigtures = uploadInfo.map { it.toSignature() }
        // The first item's token authorises the whole batch, and an empty list throws here.
        val body = uploadInfo.first().token
        val (res, code) = (http.sigtures(
            sigtures,
            body
        ))
        if (code == 200) {
            // Server results are matched to requests by index, so the response must keep the
            // request order. A null result or a null list returns null.
            return res?.signatures?.mapIndexed { index, sig ->
                val signature = sigtures[index]
                SignatureUploadInfo(
                    sig.date,
                    sig.signature,
                    signature.md5,
                    signature.localPath,
                    signature.mediaType,
                    sig.bucket,
                    sig.path,
                    sig.host,
                    signature.fileLength,
                    signature.originPath
                )
            }
        } else {
            // Any code other than 200 becomes a SignatureException that carries the original
            // inputs.
            throw CyUpload.SignatureException(code , uploadInfo , "签名错误 code = " + code)
        }
    }
}
