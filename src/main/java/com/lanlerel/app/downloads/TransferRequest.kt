/*
 * Identifies one transfer by id and url, with optional limits.
 */
package com.lanlerel.app.downloads

data class TransferRequest(
    val id: String,
    val url: String,
    val bytesTotal: Long? = null,
    val etag: String? = null,
    val maxBytes: Long? = null,
) {
    /**
     * Its string form shows only the id, never the url or other fields.
     */
    override fun toString(): String = "TransferRequest(id=$id)"
}
