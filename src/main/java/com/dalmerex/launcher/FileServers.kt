/*
 * Keeps a fixed list of file servers and a shared index of the one to use. reachableConnection
 * probes servers with HEAD requests, starting at that index and moving it past each failure.
 * currentServerIsUnreachable lets callers move the index too.
 */
package com.dalmerex.launcher

import android.util.Log

import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

object FileServers {
    private val TAG: String = FileServers::class.java.canonicalName
    private const val TIMEOUT = 5000
    private val servers = listOf("http://update-files.example/", "http://update-files-2.example/")
    @Volatile
    private var current = 0

    fun getServers(): List<String> = servers

    val reachableConnection: String
        get() {
            Log.i(TAG, "reachableConnection")
            // Each server is tried at most once. Example with two servers and current 1: server 1
            // fails, current wraps to 0, server 0 answers and is returned, and later calls start
            // at 0. If all fail, current ends where it began and an empty string is returned.
            for (i in servers.indices) {
                if (isReachable(servers[current])) {
                    return servers[current]
                }
                currentServerIsUnreachable()
            }
            Log.w(TAG, "No file server answers")
            return ""
        }

    fun currentServerIsUnreachable() {
        Log.i(TAG, "currentServerIsUnreachable ${servers[current]}")
        current = (current + 1) % servers.size
    }

    private fun isReachable(server: String): Boolean {
        val connection = URL(server).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = TIMEOUT
            connection.readTimeout = TIMEOUT
            connection.requestMethod = "HEAD"
            // Reading responseCode sends the request. Any status code counts as reachable; only an
            // IOException marks the server as down.
            Log.d(TAG, "$server answers ${connection.responseCode}")
            true
        } catch (e: IOException) {
            Log.d(TAG, "$server is unreachable: $e")
            false
        } finally {
            connection.disconnect()
        }
    }
}
