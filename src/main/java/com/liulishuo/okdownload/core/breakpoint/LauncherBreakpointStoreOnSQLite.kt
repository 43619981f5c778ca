/*
 * Builds a SQLite-backed breakpoint store with a cache preloaded from the database helper, which
 * keys tasks through LauncherKeyToIdMap; the public constructor builds that helper from the
 * application context.
 */
package com.liulishuo.okdownload.core.breakpoint

import android.content.Context
import android.util.SparseArray
import com.liulishuo.okdownload.core.IdentifiedTask
import java.util.ArrayList

class LauncherBreakpointStoreOnSQLite private constructor(helper: BreakpointSQLiteHelper) : BreakpointStoreOnSQLite(
    helper,
    BreakpointStoreOnCache(
        helper.loadToCache(),
        helper.loadDirtyFileList(),
        helper.loadResponseFilenameToMap(),
        SparseArray<IdentifiedTask>(),
        ArrayList<Int>(helper.loadToCache().size()).apply {
            /**
             * Collects the id of each loaded breakpoint info, in index order, as the cache's id
             * list.
             */
            for (i in 0 until helper.loadToCache().size()) {
                this.add(helper.loadToCache().valueAt(i).id)
            }
        },
        LauncherKeyToIdMap()
    )
) {
    constructor(context: Context) : this(BreakpointSQLiteHelper(context.applicationContext))
}
