/*
 * Names file formats across images, video, audio, text and documents, fonts and archives; the
 * constants carry no data or behaviour. Because ordinal() and values() follow declaration order,
 * inserting or reordering constants changes those ordinals for any code that stores them.
 */
package com.upyun.library.bean;

public enum  FileType {
    CYMimeTypeFileTypeJpg,
    CYMimeTypeFileTypePng,
    CYMimeTypeFileTypeGif,
    CYMimeTypeFileTypeWebp,
    CYMimeTypeFileTypeTif,
    CYMimeTypeFileTypeBmp,
    CYMimeTypeFileTypeIco,
    CYMimeTypeFileTypeM4v,
    CYMimeTypeFileTypeMp4,
    CYMimeTypeFileTypeOgg,
    CYMimeTypeFileTypeWebm,
    CYMimeTypeFileTypeWmv,
    CYMimeTypeFileTypeFlv,
    CYMimeTypeFileTypeMkv,
    CYMimeTypeFileTypeMov,
    CYMimeTypeFileTypeMpg,
    CYMimeTypeFileTypeAvi,
    CYMimeTypeFileTypeMp3,
    CYMimeTypeFileTypeM4a,
    CYMimeTypeFileTypeWav,
    CYMimeTypeFileTypeFlac,
    CYMimeTypeFileTypeText,
    CYMimeTypeFileTypePdf,
    CYMimeTypeFileTypeTtf,
    CYMimeTypeFileTypeOtf,
    CYMimeTypeFileTypeWoff,
    CYMimeTypeFileTypeWoff2,
    CYMimeTypeFileTypePs,
    CYMimeTypeFileTypePsd,
    CYMimeTypeFileTypeRtf,
    CYMimeTypeFileTypeGz,
    CYMimeTypeFileTypeSevenZ,
    CYMimeTypeFileTypeTar,
    CYMimeTypeFileTypeZip
}
