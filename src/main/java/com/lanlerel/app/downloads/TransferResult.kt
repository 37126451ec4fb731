/*
 * Mirrors Progress field for field, with the same null defaults for optional values.
 */
package com.lanlerel.app.downloads

data class TransferResult(
    val bytesDone: Long,
    val bytesTotal: Long? = null,
    val etag: String? = null,
    val lastModified: String? = null,
)
