package com.dalmerex.launcher

import android.util.Log

import java.io.File
import java.io.FileInputStream
import java.util.zip.CRC32

class CRC32FileChecker {
    companion object {
        private val TAG: String = CRC32FileChecker::class.java.canonicalName
    }

    fun check(file: File, crc: Long): Boolean {
        val checksum = CRC32()
        FileInputStream(file).use { input ->
            val buffer = ByteArray(8192)
            var len: Int
            while (input.read(buffer).also { len = it } > 0) {
                checksum.update(buffer, 0, len)
            }
        }
        Log.v(TAG, "$file crc ${checksum.value} expected $crc")
        return checksum.value == crc
    }
}
