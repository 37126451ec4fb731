/*
 * The message equals code, and retryable defaults to DownloadCode.retryable(code) unless passed
 * explicitly.
 */
package com.lanlerel.app.downloads

class TransferException(
    val code: String,
    val retryable: Boolean = DownloadCode.retryable(code),
) : Exception(code)
