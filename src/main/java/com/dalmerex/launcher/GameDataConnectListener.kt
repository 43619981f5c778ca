/*
 * Connect callback for an okdownload DownloadTask, declared as a Kotlin function type so it can be
 * passed where a lambda is expected. It only logs the task, block count, offset and total length.
 */
package com.dalmerex.launcher

import android.util.Log

import com.liulishuo.okdownload.DownloadTask

class GameDataConnectListener : (DownloadTask, Int, Long, Long) -> Unit {
    companion object {
        private val TAG: String = GameDataConnectListener::class.java.canonicalName
    }

    override fun invoke(task: DownloadTask, blockCount: Int, currentOffset: Long, totalLength: Long) {
        Log.v(TAG, "Download connect $task $blockCount $currentOffset $totalLength")
    }
}
