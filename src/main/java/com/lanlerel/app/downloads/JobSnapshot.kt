package com.lanlerel.app.downloads

// One job as shown in the downloads notification; bytesTotal is null when the
// size is unknown.
data class JobSnapshot(val title: String, val bytesDone: Long, val bytesTotal: Long?)
