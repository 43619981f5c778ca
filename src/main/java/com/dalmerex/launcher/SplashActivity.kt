/*
 * Splash screen that gates app start on a storage permission, then asks a bound UpdateService
 * whether the launcher and then the game need updating, and routes to MainActivity or
 * UpdateActivity. Control runs onCreate, permission check, startApp binding, onServiceConnected,
 * check, checkLauncherUpdate, and back through IncomingHandler, which may send checkGameUpdate and
 * handle its reply too. Requests go out through mService and answers come back through mMessenger
 * as replyTo, so both send methods depend on the connection being up. Every dialog is
 * non-cancelable, so the user can only leave it through its buttons.
 */
package com.dalmerex.launcher

import android.Manifest
import android.annotation.SuppressLint
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.util.Log
import android.view.Window
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

class SplashActivity : AppCompatActivity() {

    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected; checkLauncherUpdate and
     * checkGameUpdate dereference it with !!.
     */
    private var mService: Messenger? = null
    /**
     * Holds bindService's return value so onDestroy knows whether an unbind is owed.
     */
    private var mBound = false
    /**
     * Handler() with no argument attaches to the looper of the constructing thread, the main
     * thread for an activity, so replies run where dialogs can be shown.
     */
    private val mMessenger = Messenger(IncomingHandler())

    /**
     * The only permission checked and requested; request code 1 goes with it.
     */
    private val permissions = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /**
     * Dispatches service replies on msg.what, which matches the code each request was sent with.
     */
    inner class IncomingHandler : Handler() {
        @SuppressLint("CommitPrefEdits")
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                // reply to the game update check
                UpdateService.CHECK_UPDATE -> {
                    // The reply must carry an Errno under ERRNO_MSG; the cast expects it to be
                    // present.
                    val errno = msg.data.getSerializable(UpdateService.ERRNO_MSG) as UpdateService.Errno
                    when (errno) {
                        UpdateService.Errno.UpdateServerUnreachable -> showGameUpdateServerError()
                        else -> {
                            val status = msg.data.getBoolean("status", false)

                            // When status is false, the update server's error dialog offers repeat
                            // or exit.
                            if (!status) {
                                Log.e("SplashActivity", "Error check update")
                                showGameUpdateServerError()
                            } else {
                                // Defaults lean toward updating: if a key is missing, the game
                                // counts as absent or outdated. For example, package present with
                                // both update flags false goes to MainActivity, but package
                                // present with isGameDataUpdateExists true shows the dialog.
                                val isGamePackageExists = msg.data.getBoolean("isGamePackageExists", false)
                                val isGameUpdateExists = msg.data.getBoolean("isGameUpdateExists", true)
                                val isGameDataUpdateExists = msg.data.getBoolean("isGameDataUpdateExists", true)
                                if (isGamePackageExists && !isGameUpdateExists && !isGameDataUpdateExists) {
                                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                } else {
                                    // Offers UpdateActivity in GameUpdate mode, passing the enum
                                    // name as a string, or skips straight to MainActivity.
                                    val dialog = AlertDialog.Builder(this@SplashActivity)
                                            .setMessage(R.string.game_update)
                                            .setPositiveButton(R.string.update_btn) { _, _ ->
                                                val intent =
                                                        Intent(this@SplashActivity, UpdateActivity::class.java)
                                                intent.putExtra("mode",
                                                        UpdateActivity.UpdateMode.GameUpdate.name)
                                                startActivity(intent)
                                                finish()
                                            }
                                            .setNegativeButton(R.string.pass) { _, _ ->
                                                val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                                startActivity(intent)
                                                finish()
                                            }
                                            .create()

                                    // With both cancel paths off, back presses and outside taps
                                    // leave the dialog up until a button is chosen.
                                    dialog.setCancelable(false)
                                    dialog.setCanceledOnTouchOutside(false)
                                    dialog.show()
                                }
                            }
                        }
                    }
                }
                // reply to the launcher update check
                UpdateService.CHECK_LAUNCHER_UPDATE -> {
                    val errno = msg.data.getSerializable(UpdateService.ERRNO_MSG) as UpdateService.Errno

                    when (errno) {
                        UpdateService.Errno.UpdateServerUnreachable -> {
                            // Repeat resends only the launcher check; exit uses finishAffinity to
                            // close every activity in this task.
                            val dialog = AlertDialog.Builder(this@SplashActivity)
                                    .setMessage(R.string.update_server_error)
                                    .setPositiveButton(R.string.repeat) { _, _ -> checkLauncherUpdate() }
                                    .setNegativeButton(R.string.exit) { _, _ -> finishAffinity() }
                                    .create()

                            dialog.setCancelable(false)
                            dialog.setCanceledOnTouchOutside(false)
                            dialog.show()
                        }
                        else -> {
                            // A missing flag defaults to false, so it counts as no launcher update
                            // needed.
                            val needUpdate = msg.data.getBoolean(UpdateService.NEED_UPDATE_MSG, false)

                            if (needUpdate) {
                                // Accepting opens UpdateActivity in LauncherUpdate mode; declining
                                // closes the task, so the app never continues with an outdated
                                // launcher.
                                val dialog = AlertDialog.Builder(this@SplashActivity)
                                        .setMessage(R.string.need_app_update)
                                        .setPositiveButton(R.string.ok) { _, _ ->
                                            val intent = Intent(this@SplashActivity, UpdateActivity::class.java)
                                            intent.putExtra("mode",
                                                    UpdateActivity.UpdateMode.LauncherUpdate.name)
                                            startActivity(intent)
                                            finish()
                                        }
                                        .setNegativeButton(R.string.exit) { _, _ -> finishAffinity() }
                                        .create()

                                dialog.setCancelable(false)
                                dialog.setCanceledOnTouchOutside(false)
                                dialog.show()
                            } else
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    checkGameUpdate()
                                } else {
                                    val intent = Intent(this@SplashActivity, MainActivity::class.java)
                                    startActivity(intent)
                                    finish()
                                }
                        }
                    }
                }
            }
        }
    }

    /**
     * Shared by the unreachable errno and by a false status; repeat resends the game check, not
     * the launcher check.
     */
    private fun showGameUpdateServerError() {
        val dialog = AlertDialog.Builder(this@SplashActivity)
                .setMessage(R.string.update_server_error)
                .setPositiveButton(R.string.repeat) { _, _ -> checkGameUpdate() }
                .setNegativeButton(R.string.exit) { _, _ -> finishAffinity() }
                .create()

        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        dialog.show()
    }

    /**
     * Each time onServiceConnected fires, the binder is wrapped in a Messenger and the
     * connectivity and update chain starts over from check.
     */
    private val mConnection = object : ServiceConnection {
        override fun onServiceConnected(componentName: ComponentName, service: IBinder) {
            mService = Messenger(service)
            check()
        }

        override fun onServiceDisconnected(componentName: ComponentName) {
            // Drops the Messenger to a service that is no longer connected.
            mService = null
        }
    }

    @SuppressLint("SetTextI18n")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requestWindowFeature has to come before setContentView, which is why it runs first.
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_splash)

        // getInstance may return null, in which case logging is not started.
        LogcatHelper.getInstance(applicationContext)?.start()

        Toast.makeText(this, "Version 60 release", Toast.LENGTH_LONG).show()

        // startApp is reached either here or from onRequestPermissionsResult once the user grants
        // the permission.
        if (isAllPermissionsGranted()) {
            startApp()
        } else {
            requestPermissions()
        }
    }

    private fun startApp() {
        val intent = Intent(this, UpdateService::class.java)
        // BIND_AUTO_CREATE creates the service if it is not running; the update flow waits for
        // onServiceConnected.
        mBound = bindService(intent, mConnection, BIND_AUTO_CREATE)
    }

    private fun isAllPermissionsGranted(): Boolean {
        // Returns false at the first permission not granted.
        for (permission in permissions) {
            if (ContextCompat.checkSelfPermission(this@SplashActivity, permission) != PackageManager.PERMISSION_GRANTED)
                return false
        }
        return true
    }

    private fun requestPermissions() {
        // Below API 23, permissions are granted at install, so the check in onCreate normally
        // passes and this path is not reached.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ActivityCompat.requestPermissions(this, permissions, 1)
        }
    }

    /**
     * requestCode is not checked. For example, grantResults of [GRANTED] starts the app, while
     * [DENIED] shows the exit-only dialog and returns before startApp.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        for (result in grantResults) {
            // Any denial shows a dialog whose only button exits. An empty result array skips the
            // loop and starts the app.
            if (result != PackageManager.PERMISSION_GRANTED) {
                val dialog = AlertDialog.Builder(this@SplashActivity)
                        .setMessage(R.string.permissions_not_granted)
                        .setPositiveButton(R.string.ok) { _, _ -> finishAffinity() }
                        .create()

                dialog.setCancelable(false)
                dialog.setCanceledOnTouchOutside(false)
                dialog.show()
                return
            }
        }
        startApp()
    }

    override fun onDestroy() {
        // Unbind whenever bindService was called and accepted, connected or not.
        if (mBound) {
            unbindService(mConnection)
        }
        super.onDestroy()
    }

    /**
     * Offline, the dialog offers only repeat. Each press re-tests connectivity and sends the
     * launcher check once a network is up.
     */
    private fun check() {
        if (isOnline()) {
            checkLauncherUpdate()
        } else {
            val dialog = AlertDialog.Builder(this@SplashActivity)
                    .setMessage(R.string.no_internet)
                    .setPositiveButton(R.string.repeat) { _, _ -> check() }
                    .create()

            dialog.setCancelable(false)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
        }
    }

    private fun checkLauncherUpdate() {
        val msg = Message.obtain(null, UpdateService.CHECK_LAUNCHER_UPDATE)
        // replyTo routes the service's answer back to IncomingHandler, under the same what code.
        msg.replyTo = mMessenger
        // Only valid after onServiceConnected; every caller is reached through check or a dialog
        // shown after a reply.
        mService!!.send(msg)
    }

    private fun checkGameUpdate() {
        // Same as the launcher request with CHECK_UPDATE; the reply is handled in the first branch
        // of IncomingHandler.
        val msg = Message.obtain(null, UpdateService.CHECK_UPDATE)
        msg.replyTo = mMessenger
        mService!!.send(msg)
    }

    private fun isOnline(): Boolean {
        val connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // activeNetworkInfo is null when there is no default network; a network that is still
        // connecting counts as online.
        val networkInfo = connectivityManager.activeNetworkInfo
        return networkInfo != null && networkInfo.isConnectedOrConnecting
    }
}
