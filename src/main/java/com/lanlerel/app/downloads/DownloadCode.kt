package com.lanlerel.app.downloads

/**
 * Codes d'échec natifs des téléchargements (snake_case dans les rejets).
 */
object DownloadCode {
    const val CONTENT = "content"
    /**
     * LINK_EXPIRED and NETWORK are the only codes retryable() accepts. Every other code is final.
     */
    const val LINK_EXPIRED = "link_expired"
    const val NETWORK = "network"
    const val STORE_FULL = "store_full"
    const val STORE_FAILED = "store_failed"
    const val QUOTA_EXCEEDED = "quota_exceeded"
    const val CANCELLED = "cancelled"
    const val RANGE_MISMATCH = "range_mismatch"

    /** Codes pour lesquels un réessai est possible. */
    fun retryable(code: String): Boolean =
        code == LINK_EXPIRED || code == NETWORK
}
