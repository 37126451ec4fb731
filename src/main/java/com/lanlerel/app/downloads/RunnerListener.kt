package com.lanlerel.app.downloads

/**
 * Receives job state as a list of JobSnapshot values on each onState call.
 */
interface RunnerListener {
    fun onState(jobs: List<JobSnapshot>)
}
