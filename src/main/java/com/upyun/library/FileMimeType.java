/*
 * Maps a file path to a MimeType by its extension. The text after the last dot, lower-cased, is
 * matched against a fixed table of image, video, audio, text, font, document and archive types.
 * The lookup runs once in the constructor and its result is kept, so the getters never read the
 * path again. An unknown extension yields a null MimeType, which isVideo treats as not a video.
 */
package com.upyun.library;

import com.upyun.library.bean.FileType;
import com.upyun.library.bean.MimeType;

import java.util.Locale;

/**
 * The mime type of a file, looked up from its path's extension; null when the kind is unknown.
 */
public class FileMimeType {
    /**
     * Null whenever the extension is not in the table; set once and never changed.
     */
    private final MimeType mimeType;

    public FileMimeType(String path) {
        // With no dot, lastIndexOf gives -1 and the whole path becomes the extension. So "readme"
        // finds nothing, and "/dir.v2/file" gives "v2/file", which also finds nothing. "a.tar.gz"
        // gives "gz". Locale.ROOT keeps lower-casing the same under every device locale, so
        // "PHOTO.JPG" always gives "jpg". A null path throws NullPointerException.
        String ext = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        mimeType = lookup(ext);
    }

    public MimeType getMimeType() {
        return mimeType;
    }

    public boolean isVideo() {
        // Only a "video/" prefix counts. So .ogg, mapped to video/ogg here, is a video, while .m4a
        // and the other audio types are not.
        return mimeType != null && mimeType.getMime().startsWith("video/");
    }

    /**
     * Each call builds a fresh MimeType. The paired spellings jpg/jpeg, tif/tiff and mpg/mpeg
     * report their short form as the extension. Every other case echoes the matched extension.
     */
    private static MimeType lookup(String ext) {
        switch (ext) {
            case "jpg":
            case "jpeg": return new MimeType("image/jpeg", "jpg", FileType.CYMimeTypeFileTypeJpg);
            case "png": return new MimeType("image/png", ext, FileType.CYMimeTypeFileTypePng);
            case "gif": return new MimeType("image/gif", ext, FileType.CYMimeTypeFileTypeGif);
            case "webp": return new MimeType("image/webp", ext, FileType.CYMimeTypeFileTypeWebp);
            case "tif":
            case "tiff": return new MimeType("image/tiff", "tif", FileType.CYMimeTypeFileTypeTif);
            case "bmp": return new MimeType("image/bmp", ext, FileType.CYMimeTypeFileTypeBmp);
            case "ico": return new MimeType("image/x-icon", ext, FileType.CYMimeTypeFileTypeIco);
            case "m4v": return new MimeType("video/x-m4v", ext, FileType.CYMimeTypeFileTypeM4v);
            case "mp4": return new MimeType("video/mp4", ext, FileType.CYMimeTypeFileTypeMp4);
            case "ogg": return new MimeType("video/ogg", ext, FileType.CYMimeTypeFileTypeOgg);
            case "webm": return new MimeType("video/webm", ext, FileType.CYMimeTypeFileTypeWebm);
            case "wmv": return new MimeType("video/x-ms-wmv", ext, FileType.CYMimeTypeFileTypeWmv);
            case "flv": return new MimeType("video/x-flv", ext, FileType.CYMimeTypeFileTypeFlv);
            case "mkv": return new MimeType("video/x-matroska", ext, FileType.CYMimeTypeFileTypeMkv);
            case "mov": return new MimeType("video/quicktime", ext, FileType.CYMimeTypeFileTypeMov);
            case "mpg":
            case "mpeg": return new MimeType("video/mpeg", "mpg", FileType.CYMimeTypeFileTypeMpg);
            case "avi": return new MimeType("video/x-msvideo", ext, FileType.CYMimeTypeFileTypeAvi);
            case "mp3": return new MimeType("audio/mpeg", ext, FileType.CYMimeTypeFileTypeMp3);
            case "m4a": return new MimeType("audio/mp4", ext, FileType.CYMimeTypeFileTypeM4a);
            case "wav": return new MimeType("audio/wav", ext, FileType.CYMimeTypeFileTypeWav);
            case "flac": return new MimeType("audio/flac", ext, FileType.CYMimeTypeFileTypeFlac);
            case "txt": return new MimeType("text/plain", ext, FileType.CYMimeTypeFileTypeText);
            case "pdf": return new MimeType("application/pdf", ext, FileType.CYMimeTypeFileTypePdf);
            case "ttf": return new MimeType("font/ttf", ext, FileType.CYMimeTypeFileTypeTtf);
            case "otf": return new MimeType("font/otf", ext, FileType.CYMimeTypeFileTypeOtf);
            case "woff": return new MimeType("font/woff", ext, FileType.CYMimeTypeFileTypeWoff);
            case "woff2": return new MimeType("font/woff2", ext, FileType.CYMimeTypeFileTypeWoff2);
            case "ps": return new MimeType("application/postscript", ext, FileType.CYMimeTypeFileTypePs);
            case "psd": return new MimeType("image/vnd.adobe.photoshop", ext, FileType.CYMimeTypeFileTypePsd);
            case "rtf": return new MimeType("application/rtf", ext, FileType.CYMimeTypeFileTypeRtf);
            case "gz": return new MimeType("application/gzip", ext, FileType.CYMimeTypeFileTypeGz);
            case "7z": return new MimeType("application/x-7z-compressed", ext, FileType.CYMimeTypeFileTypeSevenZ);
            case "tar": return new MimeType("application/x-tar", ext, FileType.CYMimeTypeFileTypeTar);
            case "zip": return new MimeType("application/zip", ext, FileType.CYMimeTypeFileTypeZip);
            // Null is the only sign of an unknown extension, so callers of getMimeType must check
            // for it.
            default: return null;
        }
    }
}
