/*
 * Copies this process's logcat output into logs/launcher.log under the app's external files
 * directory. It uses one lazily created instance and one background thread, which keeps appending
 * for as long as logcat's output stays open. start does nothing while that thread is still alive.
 */
package com.dalmerex.launcher

import android.content.Context
import android.os.Process
import android.util.Log

import java.io.File
import java.io.FileWriter
import java.io.IOException

class LogcatHelper private constructor(private val logDir: File) {
    companion object {
        private val TAG: String = LogcatHelper::class.java.canonicalName
        private const val LOG_FILE_NAME = "launcher.log"
        private var instance: LogcatHelper? = null

        @Synchronized
        fun getInstance(context: Context): LogcatHelper? {
            if (instance == null) {
                // Returns null when no external files directory is available. A null result is not
                // cached, so the next call tries again.
                instance = context.getExternalFilesDir(null)?.let { LogcatHelper(File(it, "logs")) }
            }
            return instance
        }
    }

    private var mLogThread: Thread? = null

    @Synchronized
    fun start() {
        Log.i(TAG, "start")
        if (mLogThread?.isAlive == true) {
            return
        }
        mLogThread = Thread {
            try {
                logDir.mkdirs()
                val process = Runtime.getRuntime().exec(arrayOf("logcat", "*:V", "--pid=${Process.myPid()}"))
                // The file is opened in append mode, so earlier runs stay in it. Flushing after
                // each line keeps the file current even if the process dies.
                FileWriter(File(logDir, LOG_FILE_NAME), true).buffered().use { out ->
                    process.inputStream.bufferedReader().forEachLine {
                        out.write(it)
                        out.newLine()
                        out.flush()
                    }
                }
            } catch (e: IOException) {
                Log.e(TAG, e.toString())
            }
        }.apply { start() }
    }
}
