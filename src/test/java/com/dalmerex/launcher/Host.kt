/*
 * Prepares what each test needs: servers restarted from the shipped data directory, JVM proxy
 * settings that send HTTP to them, the storage permission, and an UpdateService whose binder
 * answers bindService. idleUntil then runs the main looper while background threads work.
 */
package com.dalmerex.launcher

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.ServersStandIn
import java.io.File

/** Android's part in starting the app, as Robolectric plays it: the servers, the binder, the permission. */
object Host {
    val data = File(System.getProperty("user.dir"), "stubs/servers/data")
    val servers = ServersStandIn(data)
    /**
     * Holds the port returned by the last servers.start, which is passed back to the next start so
     * the proxy keeps one port across tests.
     */
    var port = 0
        private set

    /** Also (re)starts the servers' stand-in on the same port, with the data as shipped. */
    fun start() {
        servers.root = data
        servers.stop()
        port = servers.start(port)
        System.setProperty("http.proxyHost", "127.0.0.1")
        System.setProperty("http.proxyPort", port.toString())
        val app = RuntimeEnvironment.getApplication()
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val intent = Intent(app, UpdateService::class.java)
        val service = Robolectric.buildService(UpdateService::class.java, intent).create().get()
        // Any bindService for UpdateService now gets this instance's binder, so activities talk to
        // the service created here.
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, UpdateService::class.java), service.onBind(intent))
    }

    fun idleUntil(timeoutMs: Long = 30000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            check(System.currentTimeMillis() < end) { "timed out" }
            // Each round runs queued main-looper work, checks done, then sleeps 20 ms so
            // background threads can progress. done is checked at least once before the timeout
            // check.
            Thread.sleep(20)
        }
    }
}
