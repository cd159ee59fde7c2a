/*
 * Holds a mime string, an extension and a FileType together, filled in by the constructor and read
 * back through getters.
 */
package com.upyun.library.bean;

/**
 * A file's mime type, its usual extension and its kind.
 */
public class MimeType {
    String mime;
    String ext;
    FileType type;

    public MimeType(String mime, String ext, FileType type) {
        this.mime = mime;
        this.ext = ext;
        this.type = type;
    }

    public String getMime() {
        return mime;
    }

    public String getExt() {
        return ext;
    }

    public FileType getType() {
        return type;
    }
}
