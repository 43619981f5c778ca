/*
 * Runs UpdateActivity under Robolectric in both of its modes and checks what it leaves behind: the
 * installer intent for a downloaded APK, served files copied into external storage, the error
 * dialog and retry after a failed download, the no-room dialog, and how downloaded samp.obb files
 * are packed into the existing archive. Expected content is read straight from the served tree
 * under Host.servers.root, so served files and device-side results are compared byte for byte or
 * entry by entry. The helpers poll through Host.idleUntil until an intent or dialog shows up and
 * then assert on it.
 */
package com.dalmerex.launcher

import android.app.Activity
import android.app.Application
import android.app.DownloadManager
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.os.Environment
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipFile
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UpdateActivityTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    /**
     * These are getters, not stored values, because the external folders differ from test to test
     * and files has to follow Host.servers.root after a test swaps in a copy.
     */
    private val ext get() = Environment.getExternalStorageDirectory()
    private val game get() = File(ext, "Android/data/com.rockstargames.gtasa")
    private val files get() = File(Host.servers.root, "update-files.example/mobile")

    @Before
    fun setUp() {
        Host.start()
        // FileProvider keeps the roots of the first test's app: each test has new external folders
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        ShadowStatFs.registerStats(ext.parentFile!!, 100000, 100000, 100000) // external storage and files
    }

    /**
     * The mode is passed as its enum name in the "mode" extra, and setup() takes the activity
     * through create, start and resume before it is returned.
     */
    private fun launch(mode: UpdateActivity.UpdateMode): Activity = Robolectric.buildActivity(UpdateActivity::class.java,
        Intent(app, UpdateActivity::class.java).putExtra("mode", mode.name)).setup().get()

    private fun installGame() = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.rockstargames.gtasa"; longVersionCode = 311 })

    /**
     * nextStartedActivity removes each intent it returns, so every poll moves all pending intents
     * into started. A match seen on an earlier poll is kept, and first(what) returns the earliest
     * one.
     */
    private fun awaitStarted(a: Activity, what: (Intent) -> Boolean): Intent {
        val started = mutableListOf<Intent>()
        Host.idleUntil { generateSequence { shadowOf(a).nextStartedActivity }.toCollection(started).any(what) }
        return started.first(what)
    }

    private fun isMain(i: Intent) = i.component?.className == MainActivity::class.java.name
    private fun isInstaller(i: Intent) = i.action == Intent.ACTION_VIEW

    /**
     * Waits for any dialog to be showing, then requires its message to equal the whole string, not
     * just begin with it.
     */
    private fun awaitDialog(res: Int): AlertDialog {
        Host.idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.getString(res), dialog.findViewById<TextView>(android.R.id.message)!!.text)
        return dialog
    }

    /**
     * The flag is checked through a mask so other flags may also be set. The bytes are read back
     * through the content resolver from the intent's URI, which proves the URI resolves to the
     * same APK.
     */
    private fun assertInstaller(i: Intent, apk: File) {
        assertEquals("application/vnd.android.package-archive", i.type)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, i.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk.readBytes(), app.contentResolver.openInputStream(i.data!!)!!.readBytes())
    }

    /**
     * Maps each non-directory entry name to its text. Directory entries are dropped so results
     * compare cleanly against maps of files.
     */
    private fun entries(zip: File) = ZipFile(zip).use { z ->
        z.entries().toList().filter { !it.isDirectory }.associate { it.name to z.getInputStream(it).reader().readText() }
    }

    @Test
    fun gameUpdate_gameAbsent_installsApk_placesDataFiles_opensMain() {
        // No installGame() here, so the game counts as absent. The test expects the installer
        // intent first and then MainActivity.
        val a = launch(UpdateActivity.UpdateMode.GameUpdate)
        assertInstaller(awaitStarted(a, ::isInstaller), File(files, "apk/samp.apk"))
        awaitStarted(a, ::isMain)
        // mobile/cachegame/<path> lands at Android/<path>; samp.obb's files inside the samp.obb archive
        val cache = File(files, "cachegame")
        cache.walk().filter { it.isFile }.forEach { f ->
            val path = f.relativeTo(cache).path
            // For example, data/com.rockstargames.gtasa/samp.obb/models/car.txt must appear as the
            // entry models/car.txt inside game/samp.obb. Every other file must sit at ext/Android/
            // with the same relative path.
            if (path.contains("samp.obb/")) assertEquals(f.readText(), entries(File(game, "samp.obb"))[path.substringAfter("samp.obb/")])
            else assertArrayEquals(f.readBytes(), File(ext, "Android/$path").readBytes())
        }
        // The staging folder must be gone once packing is done.
        assertFalse(File(game, "samp.obb_TMP").exists())
    }

    @Test
    fun gameDataDownloadFails_errorDialog_repeatFinishes() {
        installGame()
        // Serves a temp copy of the tree so deleting chat.txt never touches the shared data. The
        // files getter now points into the copy.
        Host.servers.root = Files.createTempDirectory("upd").toFile().also { Host.servers.root.copyRecursively(it) }
        val missing = File(files, "cachegame/data/com.rockstargames.gtasa/files/SAMP/chat.txt")
        val text = missing.readText().also { missing.delete() }
        val a = launch(UpdateActivity.UpdateMode.GameUpdate)
        awaitDialog(R.string.update_server_error).getButton(BUTTON_POSITIVE).performClick()
        // The file is restored right after the retry click, before awaitStarted runs the looper.
        // The retried update is then expected to reach MainActivity with chat.txt in place.
        missing.writeText(text)
        awaitStarted(a, ::isMain)
        assertEquals(text, File(game, "files/SAMP/chat.txt").readText())
    }

    @Test
    fun launcherUpdate_downloadsApp_installsOnCompletion() {
        val a = launch(UpdateActivity.UpdateMode.LauncherUpdate)
        val dm = shadowOf(app.getSystemService(DownloadManager::class.java))
        // Waits until the activity has enqueued exactly one DownloadManager request.
        Host.idleUntil { dm.requestCount == 1 }
        assertEquals("http://update-files.example/mobile/launcher/app-debug.apk", shadowOf(dm.getRequest(0)).uri.toString())
        val apk = File(files, "launcher/app-debug.apk")
        // The download is completed by hand: the APK is put where the test expects the activity to
        // read it, then the completion broadcast is sent for id 0.
        apk.copyTo(File(app.getExternalFilesDir(null), "app-debug.apk"))
        app.sendBroadcast(Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L))
        assertInstaller(awaitStarted(a, ::isInstaller), apk)
    }

    @Test
    fun notEnoughRoom_dialogSaysSo() {
        installGame()
        // Registers ext itself with 100 blocks and none free, while the parent folder keeps the
        // large figures from setUp.
        ShadowStatFs.registerStats(ext, 100, 0, 0)
        launch(UpdateActivity.UpdateMode.GameUpdate)
        awaitDialog(R.string.not_enough_space)
    }

    @Test
    fun sampObbPacking_keepsArchiveEntries() {
        val zip = File(game, "samp.obb").apply { parentFile!!.mkdirs() }
        ZipOutputStream(zip.outputStream()).use { z ->
            for ((name, text) in listOf("samp.cfg" to "old", "extra.txt" to "kept")) {
                z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray())
            }
        }
        // The private method is called by reflection on a plain UpdateService(), so no service
        // lifecycle runs.
        val pack = UpdateService::class.java.getDeclaredMethod("moveSampFilesToZip").apply { isAccessible = true }
        // With no samp.obb_TMP folder, both existing entries must stay as they are.
        pack.invoke(UpdateService()) // no samp.obb file downloaded
        assertEquals(mapOf("samp.cfg" to "old", "extra.txt" to "kept"), entries(zip))
        for (name in listOf("samp.cfg", "models/car.txt")) // downloaded: replaced or added
            File(game, "samp.obb_TMP/$name").apply { parentFile!!.mkdirs(); writeText("new") }
        pack.invoke(UpdateService())
        // samp.cfg is replaced, models/car.txt is added, and extra.txt, which was not downloaded,
        // is still kept.
        assertEquals(mapOf("samp.cfg" to "new", "extra.txt" to "kept", "models/car.txt" to "new"), entries(zip))
    }
}
