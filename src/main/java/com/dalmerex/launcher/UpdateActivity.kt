/*
 * Shows update progress and drives UpdateService step by step through Messenger messages. onCreate
 * reads the mode and binds the service; once connected, startUpdate sends the first request, and
 * each reply reaching IncomingHandler picks the next one: CHECK_UPDATE, then UPDATE_GAME when
 * isGamePackageExists is false or isGameUpdateExists is true, then UPDATE_INFO, then
 * UPDATE_GAME_DATA, whose success opens MainActivity. UPDATE_LAUNCHER is a one-step path, and
 * UPDATE_STATUS messages only refresh the status text and progress bar. A failed step shows a
 * dialog that either restarts from the first request or closes the app.
 */
package com.dalmerex.launcher

import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.StatFs
import android.util.Log
import android.view.View
import android.view.Window
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File

class UpdateActivity : AppCompatActivity() {

    enum class UpdateMode {
        GameUpdate, LauncherUpdate
    }

    private val TAG: String = UpdateActivity::class.java.canonicalName

    /**
     * Null until onServiceConnected and again after a disconnect. send dereferences it with !!, so
     * no request may go out before the connection.
     */
    private var mService: Messenger? = null
    /**
     * Passed as replyTo on every request, so the service's replies land in IncomingHandler on the
     * thread that created the activity.
     */
    private val mMessenger = Messenger(IncomingHandler())
    private lateinit var mMode: UpdateMode

    inner class IncomingHandler : Handler() {
        @SuppressLint("SetTextI18n")
        override fun handleMessage(msg: Message) {
            Log.i(TAG, "handleMessage ${msg.what}")
            // A missing errno reads as null, which differs from NoError and so counts as an error
            // in every branch below.
            val errno = msg.data.getSerializable(UpdateService.ERRNO_MSG) as UpdateService.Errno?
            when (msg.what) {
                UpdateService.CHECK_UPDATE -> {
                    if (errno != UpdateService.Errno.NoError || !msg.data.getBoolean("status", false)) {
                        showErrorDialog(errno)
                    } else if (!msg.data.getBoolean("isGamePackageExists", false) ||
                        msg.data.getBoolean("isGameUpdateExists", true)) {
                        send(UpdateService.UPDATE_GAME)
                    } else {
                        send(UpdateService.UPDATE_INFO)
                    }
                }
                UpdateService.UPDATE_GAME -> {
                    if (errno != UpdateService.Errno.NoError || !msg.data.getBoolean("status", false)) {
                        showErrorDialog(errno)
                    } else {
                        // Without apkPath nothing is installed. Either way the installer intent is
                        // not waited for, and UPDATE_INFO follows at once.
                        msg.data.getString("apkPath")?.let { installApk(File(it)) }
                        send(UpdateService.UPDATE_INFO)
                    }
                }
                UpdateService.UPDATE_INFO -> {
                    // A missing size reads as 0 and always passes. Example: 2,000,000,000 bytes
                    // needed with 1,500,000,000 available fails the check and shows the
                    // not-enough-space dialog.
                    val needFreeSpaceSize = msg.data.getLong("needFreeSpaceSize")
                    val availableBytes = StatFs(Environment.getExternalStorageDirectory().path).availableBytes
                    Log.d(TAG, "need $needFreeSpaceSize available $availableBytes")
                    if (availableBytes >= needFreeSpaceSize) {
                        send(UpdateService.UPDATE_GAME_DATA)
                    } else {
                        // Only an exit button is offered, and the dialog cannot be dismissed any
                        // other way.
                        val dialog = AlertDialog.Builder(this@UpdateActivity)
                            .setMessage(R.string.not_enough_space)
                            .setNegativeButton(R.string.exit) { _, _ -> finishAffinity() }
                            .create()

                        dialog.setCancelable(false)
                        dialog.setCanceledOnTouchOutside(false)
                        dialog.show()
                    }
                }
                UpdateService.UPDATE_GAME_DATA -> {
                    if (errno != UpdateService.Errno.NoError || !msg.data.getBoolean("status", false)) {
                        showErrorDialog(errno)
                    } else {
                        // On success the app opens MainActivity, and finish removes this screen
                        // from the back stack.
                        startActivity(Intent(this@UpdateActivity, MainActivity::class.java))
                        finish()
                    }
                }
                UpdateService.UPDATE_LAUNCHER -> {
                    if (errno != UpdateService.Errno.NoError) {
                        showErrorDialog(errno)
                    } else {
                        // The launcher package is expected under this fixed name in the app's
                        // external files directory.
                        installApk(File(getExternalFilesDir(null), "app-debug.apk"))
                    }
                }
                UpdateService.UPDATE_STATUS -> {
                    // The status string must name an UpdateStatus constant; valueOf throws for any
                    // other value, including a missing one.
                    val status = UpdateService.UpdateStatus.valueOf(msg.data.getString("status", ""))
                    findViewById<TextView>(R.id.update_status).setText(when (status) {
                        UpdateService.UpdateStatus.Undefined -> R.string.update_status_undefined
                        UpdateService.UpdateStatus.CheckUpdate -> R.string.update_status_check_update
                        UpdateService.UpdateStatus.CheckFiles -> R.string.update_status_check_files
                        UpdateService.UpdateStatus.DownloadGame -> R.string.update_status_download_game
                        UpdateService.UpdateStatus.DownloadGameData -> R.string.update_status_download_game_data
                    })
                    val progressBar = findViewById<ProgressBar>(R.id.update_progress)
                    val progressText = findViewById<TextView>(R.id.update_progress_text)
                    // Sizes are in KB. Example: current 512 and total 2048 give a bar a quarter
                    // full and text starting with "512/2048 KB".
                    if (msg.data.getBoolean("withProgress", false)) {
                        val current = msg.data.getInt("current")
                        val total = msg.data.getInt("total")
                        progressBar.visibility = View.VISIBLE
                        progressBar.max = total
                        progressBar.progress = current
                        progressText.text = "$current/$total KB, ${msg.data.getString("speed")}, ${msg.data.getString("timeLeft")}"
                    } else {
                        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not
                        // shift.
                        progressBar.visibility = View.INVISIBLE
                        progressText.text = ""
                    }
                }
            }
        }
    }

    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mService = Messenger(service)
            // Starting here ensures mService is set before the first send.
            startUpdate()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            mService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_update)

        // The extra is required; a missing or unknown name throws here.
        mMode = UpdateMode.valueOf(intent.getStringExtra("mode")!!)
        Log.i(TAG, "mode $mMode")

        // BIND_AUTO_CREATE creates the service if needed. The update itself starts only in
        // onServiceConnected.
        bindService(Intent(this, UpdateService::class.java), mConnection, BIND_AUTO_CREATE)
    }

    override fun onDestroy() {
        // Unbinds only while a connection is held.
        if (mService != null) {
            unbindService(mConnection)
        }
        super.onDestroy()
    }

    private fun startUpdate() {
        when (mMode) {
            // A new service instance knows nothing about the update yet, so the check comes first.
            UpdateMode.GameUpdate -> send(UpdateService.CHECK_UPDATE)
            UpdateMode.LauncherUpdate -> send(UpdateService.UPDATE_LAUNCHER)
        }
    }

    private fun send(what: Int) {
        val msg = Message.obtain(null, what)
        msg.replyTo = mMessenger
        mService!!.send(msg)
    }

    private fun showErrorDialog(errno: UpdateService.Errno?) {
        Log.e(TAG, "Update error $errno")
        val dialog = AlertDialog.Builder(this@UpdateActivity)
            .setMessage(if (errno == UpdateService.Errno.CorruptedFilesFound)
                R.string.corrupted_files_found else R.string.update_server_error)
            .setPositiveButton(R.string.repeat) { _, _ -> startUpdate() }
            .setNegativeButton(R.string.exit) { _, _ -> finishAffinity() }
            .create()

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    private fun installApk(file: File) {
        Log.i(TAG, "installApk $file")
        // The authority must match a FileProvider declared in the manifest, or getUriForFile
        // throws.
        val uri = FileProvider.getUriForFile(this, "com.dalmerex.launcher.fileprovider", file)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.setDataAndType(uri, "application/vnd.android.package-archive")
        // The installer can read the content URI only through this grant.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
        startActivity(intent)
    }
}
