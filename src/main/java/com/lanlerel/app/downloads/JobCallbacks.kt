package com.lanlerel.app.downloads

// Callbacks the runner invokes for one download job.
interface JobCallbacks {
    fun onProgress(p: Progress)
    /**
     * The plugin resolves the call on onDone.
     */
    fun onDone(r: TransferResult)
    /**
     * The plugin rejects the call on onError, using code as both code and message.
     */
    fun onError(code: String)
}
