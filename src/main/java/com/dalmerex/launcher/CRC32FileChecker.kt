/*
 * Computes the file's CRC32 through ZipManager.calculateFileCrc, logs it beside the expected
 * value, and returns true only on an exact match.
 */
package com.dalmerex.launcher

import android.util.Log

import java.io.File

class CRC32FileChecker {
    companion object {
        private val TAG: String = CRC32FileChecker::class.java.canonicalName
    }

    fun check(file: File, crc: Long): Boolean {
        val checksum = ZipManager.calculateFileCrc(file).value
        Log.v(TAG, "$file crc $checksum expected $crc")
        return checksum == crc
    }
}
