/*
 * Records bytes done, while the total, etag and lastModified stay null unless supplied.
 */
package com.lanlerel.app.downloads

data class Progress(
    val bytesDone: Long,
    val bytesTotal: Long? = null,
    val etag: String? = null,
    val lastModified: String? = null,
)
