/*
 * Checks game files against the update info held by UpdateService and removes broken ones that are
 * not inside an archive. Three file maps are built concurrently and merged. Every listed path that
 * exists as a plain file is deleted, and the result is true only when nothing was listed.
 */
package com.dalmerex.launcher

import android.os.Environment
import android.util.Log

import com.dalmerex.launcher.UpdateService.Companion.GAME_DATA_DIR
import com.dalmerex.launcher.UpdateService.Companion.GAME_OBB_DIR
import com.dalmerex.launcher.UpdateService.Companion.SAMP_CACHE_FILE_NAME

import java.io.File

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

class SearchCorruptedFiles(private val service: UpdateService) {
    companion object {
        private val TAG: String = SearchCorruptedFiles::class.java.canonicalName
    }

    suspend operator fun invoke(): Boolean {
        Log.i(TAG, "invoke")
        val d1 = GlobalScope.async {
            // The path is built by plain string concatenation, with no separator added between the
            // storage path and GAME_DATA_DIR.
            val file = Environment.getExternalStorageDirectory().path.plus("$GAME_DATA_DIR/$SAMP_CACHE_FILE_NAME")
            // prepareSampObbCrcMap must run before createFileMap for this cache file, and
            // clearCrcMap runs once that map is built.
            service.prepareSampObbCrcMap(file)
            service.createFileMap(service.mSampObbInfo, "", "$GAME_DATA_DIR/$SAMP_CACHE_FILE_NAME")
                .also { ZipManager.clearCrcMap(file) }
        }
        val d2 = GlobalScope.async { service.createFileMap(service.mDataInfo, "", "$GAME_DATA_DIR/files") }
        val d3 = GlobalScope.async { service.createFileMap(service.mObbInfo, "", GAME_OBB_DIR) }
        // All three jobs start before the first await, so they run in parallel. When a path
        // appears in more than one map, the later map's value wins.
        val corruptedFiles = d1.await() + d2.await() + d3.await()

        // Files outside archives are removed, so the next check downloads them again
        for (path in corruptedFiles.keys) {
            val file = File(Environment.getExternalStorageDirectory(), path)
            // Files inside an archive are skipped, and so are paths that no longer exist.
            if (!ZipManager.isFileFromArchive(file).first && file.exists()) {
                Log.d(TAG, "Delete corrupted $file")
                file.delete()
            }
        }
        Log.i(TAG, "Corrupted files ${corruptedFiles.size}")
        return corruptedFiles.isEmpty()
    }
}
