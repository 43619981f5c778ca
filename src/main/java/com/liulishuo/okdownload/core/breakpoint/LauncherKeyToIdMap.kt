package com.liulishuo.okdownload.core.breakpoint

import com.dalmerex.launcher.FileServers
import com.liulishuo.okdownload.DownloadTask

class LauncherKeyToIdMap : KeyToIdMap() {
    // Urls on a known file server are keyed without the server prefix
    override fun generateKey(task: DownloadTask): String {
        // The first matching server wins, so one path on any listed server yields one shared key.
        for (server in FileServers.getServers()) {
            if (task.url.startsWith(server)) {
                return task.url.removePrefix(server) + task.uri + task.filename
            }
        }
        return super.generateKey(task)
    }
}
