/*
 * Drives SplashActivity through its chain of checks and asserts which dialog or activity comes
 * next: launcher version, server errors with repeat, game version and files, no network, and a
 * denied storage permission. It also covers MainActivity's full check, the log file, FileServers
 * moving between hosts, UpdateService's tree comparison and ZipManager's archive handling. Tests
 * that change the served data work on a temp copy through serveCopy, so Host.data stays intact for
 * later tests. installFiles lays down a complete, current install built from the same served tree,
 * which lets a test break one file and watch the checks react.
 */
package com.dalmerex.launcher

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.DialogInterface.BUTTON_NEGATIVE
import android.content.DialogInterface.BUTTON_POSITIVE
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Environment
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.google.android.material.tabs.TabLayout
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

@RunWith(RobolectricTestRunner::class)
class UpdateChecksTest {
    private val app: Application = RuntimeEnvironment.getApplication()
    private val ext get() = Environment.getExternalStorageDirectory()
    /**
     * A relative path that tests prefix with ext for real files or with "/" for the paths the
     * checks report.
     */
    private val game = "Android/data/com.rockstargames.gtasa"
    private val cache get() = File(Host.servers.root, "update-files.example/mobile/cachegame")

    @Before
    fun setUp() = Host.start()

    private fun tmp() = Files.createTempDirectory("checks").toFile()

    /**
     * change edits the copy, never the original tree, and the copy becomes the served root.
     */
    private fun serveCopy(change: (File) -> Unit) {
        Host.servers.root = tmp().also { Host.servers.root.copyRecursively(it); change(it) }
    }

    private fun installGame(version: Long) = shadowOf(app.packageManager).installPackage(
        PackageInfo().apply { packageName = "com.rockstargames.gtasa"; longVersionCode = version })

    /**
     * Overwrites the data and obb folders from the served tree, then packs the samp.obb folder
     * into an archive of STORED entries. The fileTrees test passes a modified copy of that folder
     * as sampObb.
     */
    private fun installFiles(sampObb: File = File(cache, "data/com.rockstargames.gtasa/samp.obb")) {
        File(cache, "data/com.rockstargames.gtasa/files").copyRecursively(File(ext, "$game/files"), true)
        File(cache, "obb").copyRecursively(File(ext, "Android/obb"), true)
        ZipManager.moveDirectoryToZip(sampObb.path, File(ext, "$game/samp.obb").path, ZipEntry.STORED)
    }

    private fun splash(): Activity = Robolectric.buildActivity(SplashActivity::class.java).setup().get()

    /**
     * Matches by prefix, so a message with more text after the string still counts. Unlike the
     * other test file, this returns nothing.
     */
    private fun awaitDialog(res: Int) = Host.idleUntil {
        ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.findViewById<TextView>(android.R.id.message)
            ?.text?.startsWith(app.getString(res)) == true
    }

    /**
     * Accepts both AppCompat and framework dialogs. Idling the main looper afterwards lets the
     * click's handler run before the test goes on.
     */
    private fun click(which: Int) {
        val dialog = ShadowDialog.getLatestDialog()
        ((dialog as? androidx.appcompat.app.AlertDialog)?.getButton(which)
            ?: (dialog as android.app.AlertDialog).getButton(which)).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes only the next started intent and checks its class and "mode" extra. With mode left
     * null, the extra must be absent.
     */
    private fun awaitStarted(a: Activity, cls: Class<*>, mode: String? = null): Intent {
        Host.idleUntil { shadowOf(a).peekNextStartedActivity() != null }
        return shadowOf(a).nextStartedActivity.also {
            assertEquals(cls.name, it.component!!.className)
            assertEquals(mode, it.getStringExtra("mode"))
        }
    }

    @Test
    fun launcherAbove60_asksLauncherUpdate() {
        serveCopy { File(it, "update-files.example/mobile/update.json").apply {
            // Raises the served launcherVersion by one, which the splash must treat as needing a
            // launcher update.
            writeText(readText().replace("\"launcherVersion\":60", "\"launcherVersion\":61")) } }
        val a = splash()
        awaitDialog(R.string.need_app_update)
        click(BUTTON_POSITIVE)
        awaitStarted(a, UpdateActivity::class.java, "LauncherUpdate")
    }

    @Test
    fun serverDown_errorDialogRepeats_launcher60GoesOnToGameCheck() {
        Host.servers.stop()
        val a = splash()
        awaitDialog(R.string.update_server_error)
        // The servers are restarted on the same Host.port, so the retry reaches them at the
        // address used before.
        Host.servers.start(Host.port)
        click(BUTTON_POSITIVE)
        awaitDialog(R.string.game_update) // no game installed
        click(BUTTON_POSITIVE)
        awaitStarted(a, UpdateActivity::class.java, "GameUpdate")
    }

    @Test
    fun gameCheck_opensMainOnlyWhenGameAndFilesAreCurrent() {
        installFiles()
        // The test expects 310 to count as outdated and 311 as current. Declining the update still
        // opens MainActivity.
        installGame(310)
        val a = splash()
        awaitDialog(R.string.game_update)
        click(BUTTON_NEGATIVE)
        awaitStarted(a, MainActivity::class.java)
        installGame(311)
        awaitStarted(splash(), MainActivity::class.java)
        // Removing one data file must bring the update dialog back even though the version is
        // current.
        File(ext, "$game/files/SAMP/chat.txt").delete()
        splash()
        awaitDialog(R.string.game_update)
    }

    @Test
    fun gameCheckFails_errorDialogRepeats() {
        serveCopy { File(it, "update-files.example/mobile/update.json").apply {
            // Renaming the gameVersionCode key makes the game check fail. Serving Host.data
            // afterwards lets the repeat succeed.
            writeText(readText().replace("\"gameVersionCode\"", "\"version\"")) } }
        splash()
        awaitDialog(R.string.update_server_error)
        Host.servers.root = Host.data
        click(BUTTON_POSITIVE)
        awaitDialog(R.string.game_update)
    }

    @Test
    fun offline_dialogRepeatsTheCheck() {
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        // The original network info is saved first so it can be restored before the repeat.
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        splash()
        awaitDialog(R.string.no_internet)
        network.setActiveNetworkInfo(online)
        click(BUTTON_POSITIVE)
        awaitDialog(R.string.game_update)
    }

    @Test
    fun storagePermissionDenied_dialogExits() {
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val a = splash()
        // The permission request is expected with code 1. The denial is then delivered by calling
        // onRequestPermissionsResult directly.
        assertEquals(1, shadowOf(a).lastRequestedPermission.requestCode)
        a.onRequestPermissionsResult(1, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
            intArrayOf(PackageManager.PERMISSION_DENIED))
        awaitDialog(R.string.permissions_not_granted)
        click(BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
    }

    @Test
    fun fullCheck_filesOk_thenCorruptedFileRemoved() {
        installFiles()
        installGame(311)
        val intent = awaitStarted(splash(), MainActivity::class.java)
        // MainActivity is built from the intent the splash produced. Tab 2 holds the full-check
        // button.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        main.findViewById<TabLayout>(R.id.main_tabs).getTabAt(2)!!.select()
        val fullCheck = main.findViewById<Button>(R.id.full_check)
        fullCheck.performClick() // the service is not bound yet: the progress dialog does not stay
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        shadowOf(Looper.getMainLooper()).idle()
        fullCheck.performClick()
        awaitDialog(R.string.files_not_corrupted)
        click(BUTTON_POSITIVE)
        // Same length, different bytes. The size still matches, so only a content check can find
        // this file.
        val file = File(ext, "$game/files/gta3.txt").apply { writeText("x".repeat(length().toInt())) }
        fullCheck.performClick()
        awaitDialog(R.string.corrupted_files_found)
        assertFalse(file.exists())
    }

    @Test
    fun logcatOutputLandsInLogFile() {
        // Clears the LogcatHelper singleton so this test starts a fresh instance writing to this
        // test's external folder.
        LogcatHelper::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        splash()
        val log = File(app.getExternalFilesDir(null), "logs/launcher.log")
        Host.idleUntil { log.exists() && log.readText().contains("log started") }
    }

    @Test
    fun fileServers_moveOnUntilOneAnswers_elseNone() {
        // The test needs at least two servers. The first one is reachable while its host folder is
        // served.
        val (first, second) = FileServers.getServers()
        assertEquals(first, FileServers.reachableConnection)
        // The first host has no folder in the served copy any more, so its requests get no answer
        // and the connection moves on to the second.
        serveCopy { File(it, "update-files.example").renameTo(File(it, "update-files-2.example")) }
        assertEquals(second, FileServers.reachableConnection)
        FileServers.currentServerIsUnreachable()
        // Reporting the current server as unreachable keeps the second, because the first still
        // does not answer.
        assertEquals(second, FileServers.reachableConnection)
        Host.servers.stop()
        // An empty string means no server answered.
        assertEquals("", FileServers.reachableConnection)
    }

    @Test
    fun fileTrees_sizeOutsideArchive_crcInside_corruptedOutsideRemoved() {
        val service = Robolectric.buildService(UpdateService::class.java).create().get()
        val json = JSONObject(File(Host.servers.root, "update-files.example/mobile/update.json").readText())
        service.mSampObbInfo = json.getJSONArray("sampObb")
        service.mDataInfo = json.getJSONArray("data")
        service.mObbInfo = json.getJSONArray("obb")
        val samp = File(tmp(), "samp.obb").also { File(cache, "data/com.rockstargames.gtasa/samp.obb").copyRecursively(it) }
        // Changes one file inside the folder that becomes the samp.obb archive, so that entry's
        // CRC no longer matches.
        File(samp, "models/car.txt").appendText("!")
        installFiles(samp)
        // gta3.txt keeps its size but gets new content, so the size-only check outside the archive
        // does not flag it.
        val gta3 = File(ext, "$game/files/gta3.txt").apply { writeText("x".repeat(length().toInt())) }
        val check = { runBlocking { service.checkGameDataUpdate(service.mSampObbInfo, service.mDataInfo, service.mObbInfo) }.first.toSet() }
        val car = "/$game/samp.obb/models/car.txt"
        // At first only the archive entry is reported, which shows the check compares CRC inside
        // the archive and size outside it.
        assertEquals(setOf(car), check())
        // The full search returns false here, deletes the changed gta3.txt and leaves the samp.obb
        // archive in place. Afterwards the check also reports gta3.txt, now as missing.
        assertFalse(runBlocking { SearchCorruptedFiles(service)() })
        assertFalse(gta3.exists())
        assertTrue(File(ext, "$game/samp.obb").exists())
        assertEquals(setOf(car, "/$game/files/gta3.txt"), check())
    }

    @Test
    fun zipManager_refusesEntryOutsideFolder_findsArchivePaths() {
        val dir = tmp()
        val zip = File(dir, "evil.zip")
        // An entry named "../escaped.txt" must be refused without writing outside the target
        // folder.
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("../escaped.txt")); it.write(1) }
        assertFalse(ZipManager.unpackZip(File(dir, "out").path, zip.path))
        assertFalse(File(dir, "escaped.txt").exists())
        val tree = File(dir, "tree").apply { File(this, "models").mkdirs(); File(this, "models/car.txt").writeText("car") }
        ZipManager.moveDirectoryToZip(tree.path, File(dir, "deflated.zip").path, ZipEntry.DEFLATED)
        assertTrue(ZipManager.unpackZip(File(dir, "out").path, File(dir, "deflated.zip").path))
        assertEquals("car", File(dir, "out/models/car.txt").readText())
        val openFiles = { File("/proc/self/fd").list()!!.size }
        val before = openFiles()
        // Fifty checksum calls, half of them for an entry that does not exist, must not leave a
        // descriptor open per round. Counting /proc/self/fd works only on Linux.
        repeat(25) { listOf("models/car.txt", "none.txt").forEach { ZipManager.fileCheckSum(File(dir, "deflated.zip").path, it) } }
        assertTrue(openFiles() < before + 25)
        // A path under a samp.obb folder gives true and the archive path. Other paths give false
        // and an empty string.
        assertEquals(true to "/sd/$game/samp.obb", ZipManager.isFileFromArchive(File("/sd/$game/samp.obb/models/car.txt")))
        assertEquals(false to "", ZipManager.isFileFromArchive(File("/sd/Android/obb/com.rockstargames.gtasa/main.obb")))
    }
}
