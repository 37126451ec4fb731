/*
 * Functional interface, so any lambda taking a JobSnapshot list can serve as a listener.
 */
package com.lanlerel.app.downloads

fun interface RunnerListener {
    fun onState(jobs: List<JobSnapshot>)
}
