package com.landavo.app.data

// Metadata de un archivo adjunto.
public data class FileMeta(
    val name: String,
    val mime: String,
    val type: String,
    val caption: String,
    val size: Long,
)
