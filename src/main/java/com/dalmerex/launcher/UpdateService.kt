/*
 * Runs the launcher's update work as a bound Android service that can also be started in the
 * foreground, driven by clients through Messenger messages. IncomingHandler runs on a background
 * HandlerThread and dispatches each request code to a check, download or status method. Every
 * result returns as a Message to the messenger that sent the most recent request. Volley fetches
 * the update manifest, OkDownload fetches the game package and the data files, and DownloadManager
 * fetches the launcher package. The methods share state such as mUpdateStatus,
 * mLastOperationStatus, mUpdateFiles and the byte counters, and the foreground notification is
 * raised before long work and dropped when it ends.
 */
package com.dalmerex.launcher

import android.app.DownloadManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.util.Log

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.liulishuo.okdownload.DownloadContext
import com.liulishuo.okdownload.DownloadTask
import com.liulishuo.okdownload.OkDownload
import com.liulishuo.okdownload.SpeedCalculator
import com.liulishuo.okdownload.core.breakpoint.LauncherBreakpointStoreOnSQLite
import com.liulishuo.okdownload.core.cause.EndCause
import com.liulishuo.okdownload.core.listener.assist.Listener1Assist
import com.liulishuo.okdownload.kotlin.listener.createListener1

import java.io.File
import java.util.zip.ZipException
import java.util.zip.ZipOutputStream

import kotlin.system.exitProcess

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking

import org.json.JSONArray
import org.json.JSONObject

class UpdateService : Service() {
    /**
     * The request codes 0 to 8 are used as the what of incoming requests and of the replies to
     * them, so a client matches a reply to its request by that code.
     */
    companion object {
        private val TAG: String = UpdateService::class.java.canonicalName
        /**
         * These relative paths are appended to the reachable server base with plus, which adds no
         * separator between the two parts.
         */
        private const val UPDATE_FILES_PATH = "mobile/cachegame/"
        private const val UPDATE_GAME_PATH = "mobile/apk/samp.apk"
        private const val UPDATE_JSON_PATH = "mobile/update.json"
        /**
         * Turns byte counts into kilobyte Ints for the notification bar and the current and total
         * fields of progress messages; for example, 5 242 880 bytes become 5120.
         */
        private const val byteToKByteDivider = 1024
        /**
         * Key of the string set, in the PREFERENCE_FILE_KEY preferences, that holds the OkDownload
         * task ids of a data download that has not finished, so a later run can find its partial
         * files.
         */
        private const val TASK_ID_LIST_KEY = "taskIdList"
        private const val PREFERENCE_FILE_KEY = "downloadPreference"
        private const val UPDATE_SERVICE_CHANNEL_ID = "UpdateServiceChannelID"
        private const val FOREGROUND_NOTIFICATION_ID = 1
        private const val GAME_PACKAGE_NAME = "com.rockstargames.gtasa"
        private const val GAME_DOWNLOAD_NAME = "game_tmp.apk"
        /**
         * Tag key under which each DownloadTask keeps the last offset seen, so calcSpeed can work
         * out the bytes received since the previous progress callback.
         */
        private const val CURRENT_PROGRESS = 2
        /**
         * These paths are relative to the external storage root, and downloadGameData matches them
         * by substring against the entries of mUpdateFiles.
         */
        internal const val GAME_DATA_DIR = "/Android/data/$GAME_PACKAGE_NAME"
        internal const val GAME_OBB_DIR = "/Android/obb/$GAME_PACKAGE_NAME"
        /**
         * Removed, together with its trailing slash, to build the server path:
         * /Android/obb/<package>/x becomes mobile/cachegame/obb/<package>/x.
         */
        private const val ANDROID_PREFIX = "/Android"
        /**
         * Members of the SAMP_CACHE_FILE_NAME archive are downloaded into a directory named
         * SAMP_CACHE_TMP_DIR_NAME beside it, and moveSampFilesToZip later packs them back into the
         * archive.
         */
        internal const val SAMP_CACHE_FILE_NAME = "samp.obb"
        private const val SAMP_CACHE_TMP_DIR_NAME = "samp.obb_TMP"
        const val UPDATE_GAME = 1
        const val UPDATE_GAME_DATA = 2
        const val CHECK_UPDATE = 0
        const val CHECK_LAUNCHER_UPDATE = 3
        const val UPDATE_STATUS = 4
        const val GAME_STATUS = 5
        const val UPDATE_LAUNCHER = 6
        const val UPDATE_INFO = 7
        const val FULL_CHECK = 8
        const val NEED_UPDATE_MSG = "needUpdateMsg"
        const val ACTION_START_FOREGROUND_SERVICE = "Start foreground"
        const val ACTION_STOP_FOREGROUND_SERVICE = "Stop foreground"
        const val ERRNO_MSG = "errno"

    }

    /**
     * Bound to the looper of the HandlerThread created in onCreate, so all request handling runs
     * on that one background thread.
     */
    private lateinit var mInHandler: IncomingHandler
    /**
     * Id returned by DownloadManager.enqueue in startDownloadLauncherUpdate; onDownloadComplete
     * ignores broadcasts that carry any other id.
     */
    private var downloadID: Long = 0
    /**
     * Receives every DownloadManager completion broadcast while it is registered. For the launcher
     * download it replies UPDATE_LAUNCHER and then unregisters itself, so each registration serves
     * a single download.
     */
    private val onDownloadComplete = object : BroadcastReceiver() {
        // Kept by hand because onDestroy must not unregister a receiver that is not registered,
        // since unregisterReceiver throws in that case.
        var isRegistered = false
        override fun onReceive(context: Context, intent: Intent) {
            Log.i(TAG, "onReceive")
            val id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1)
            // The reply only signals that the download has completed; it carries
            // mLastOperationStatus as startDownloadLauncherUpdate left it.
            if (downloadID == id) {
                val msg = Message.obtain(mInHandler, UPDATE_LAUNCHER).apply {
                    data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                    replyTo = mMessenger
                }
                mActivityMessenger?.send(msg)
                unregisterReceiver(this)
                isRegistered = false
            }
        }
    }
    /**
     * Phase of the current operation. setUpdateStatus changes it and notifies the client only when
     * the value actually changes.
     */
    private var mUpdateStatus: UpdateStatus = UpdateStatus.Undefined
    /**
     * Recomputed by resetGameStatus from the installed package, its version code and mUpdateFiles.
     */
    private var mGameStatus: GameStatus = GameStatus.NotExist
    /**
     * Bytes received and bytes expected for the current OkDownload run. Both are set to zero
     * before each run and are shown to the user in kilobytes.
     */
    private var mDownloadedLength: Long = 0
    private var mTotalLength: Long = 0
    /**
     * Replaced for each download. updateStatusInfoAndProgress and timeLeft dereference it with !!,
     * so they must run only after a download has created it.
     */
    private var mSpeedCalculator: SpeedCalculator? = null
    private var mDownloadContext: DownloadContext? = null
    /**
     * Lazy, so the queue is built on the first request only; onDestroy stops it only if it was
     * built.
     */
    private val mVolleyQueue = lazy { Volley.newRequestQueue(this.applicationContext) }
    /**
     * Wraps mInHandler. onBind returns its binder, and it is set as replyTo on every outgoing
     * message.
     */
    internal var mMessenger: Messenger? = null
    /**
     * Messenger of whoever sent the most recent request. Every reply and progress message goes to
     * it, and sends are skipped while it is null.
     */
    internal var mActivityMessenger: Messenger? = null
    /**
     * Local paths, relative to external storage, of the files still to download. A non-empty list
     * makes the game data count as outdated, and a fully successful data download clears it.
     */
    internal var mUpdateFiles = mutableListOf<String>()
    /**
     * Paths of files that still have an OkDownload breakpoint from an unfinished earlier run;
     * checkFiles queues these again even when their length already matches.
     */
    private val mNotFinishedFiles = mutableListOf<String>()
    /**
     * Summed size in bytes of the pending files. It is reported through UPDATE_INFO and used as
     * the total for data downloads.
     */
    internal var mUpdateFilesNeedSize: Long = 0
    /**
     * Version code taken from the update manifest; isGameUpdateExists compares the installed
     * version code with it.
     */
    internal var mUpdateVersionCode: Long = 0
    internal var mLastOperationStatus = Errno.NoError
    /**
     * Manifest trees for the archive members, the data files and the obb files, in the form that
     * checkGameDataUpdate and checkFiles walk.
     */
    internal var mSampObbInfo: JSONArray = JSONArray()
    internal var mDataInfo: JSONArray = JSONArray()
    internal var mObbInfo: JSONArray = JSONArray()

    enum class UpdateStatus {
        Undefined, CheckUpdate, CheckFiles, DownloadGame, DownloadGameData
    }

    /**
     * Sent in nearly every reply as a Serializable under ERRNO_MSG.
     */
    enum class Errno {
        NoError, UpdateServerUnreachable, ConnectionRefused, CorruptedFilesFound
    }

    enum class GameStatus {
        Undefined, UnsupportedVersion, NotExist, UpdateRequired, Updated
    }

    /**
     * Each branch runs to its end before the next message is handled. Only the Volley and
     * OkDownload callbacks finish later, on their own threads.
     */
    inner class IncomingHandler(looper: Looper) : Handler(looper) {
        override fun handleMessage(msg: Message) {
            // Every incoming message, even a status query, replaces the reply target. Progress
            // messages from a running download therefore go to the last client that sent anything.
            mActivityMessenger = msg.replyTo
            Log.i("UpdateService", msg.what.toString())
            when (msg.what) {
                // Checks and downloads need API 24 or newer. On older systems the request only
                // sets UnsupportedVersion and sends no reply.
                CHECK_UPDATE  -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    checkUpdate() else mGameStatus = GameStatus.UnsupportedVersion
                UPDATE_GAME -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    updateGame() else mGameStatus = GameStatus.UnsupportedVersion
                UPDATE_GAME_DATA -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    updateGameData() else mGameStatus = GameStatus.UnsupportedVersion
                CHECK_LAUNCHER_UPDATE -> checkLauncherUpdate()
                // Replies with the phase and the last error only; progress fields come solely from
                // updateStatusInfoAndProgress.
                UPDATE_STATUS -> {
                    val replyMsg = Message.obtain(mInHandler, UPDATE_STATUS).apply {
                        data.putString("status", mUpdateStatus.name)
                        data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        replyTo = mMessenger
                    }
                    mActivityMessenger?.send(replyMsg)
                }
                GAME_STATUS -> {
                    // Recomputed before replying, so a game installed or removed since the last
                    // check is reflected in the reply.
                    resetGameStatus()
                    val replyMsg = Message.obtain(mInHandler, GAME_STATUS).apply {
                        data.putString("status", mGameStatus.name)
                        data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        replyTo = mMessenger
                    }
                    mActivityMessenger?.send(replyMsg)
                }
                UPDATE_LAUNCHER -> startDownloadLauncherUpdate()
                UPDATE_INFO -> {
                    val replyMsg = Message.obtain(mInHandler, UPDATE_INFO).apply {
                        // The value is in bytes: the summed sizes of the pending files.
                        data.putLong("needFreeSpaceSize", mUpdateFilesNeedSize)
                        replyTo = mMessenger
                    }
                    mActivityMessenger?.send(replyMsg)
                }
                FULL_CHECK -> {
                    val replyMsg = Message.obtain(mInHandler, FULL_CHECK).apply {
                        // Runs the corrupted-file search on this thread before replying. As in
                        // downloadGameData, a false result is treated as corrupted files being
                        // present.
                        data.putBoolean("status", searchCorruptedFiles())
                        replyTo = mMessenger
                    }
                    mActivityMessenger?.send(replyMsg)
                }
            }
        }
    }

    override fun onCreate() {
        Log.i(TAG, "OnCreate")

        // The breakpoint store keeps partial download state in SQLite. downloadGameData and
        // calculateNotFinishedFiles look it up by task id.
        val breakpointStore = LauncherBreakpointStoreOnSQLite(this)
        val builder = OkDownload.Builder(this.applicationContext)
            .downloadStore(breakpointStore)
        // If setting the OkDownload singleton throws IllegalArgumentException, the error is only
        // printed and service creation continues.
        try {
            OkDownload.setSingletonInstance(builder.build())
            Log.d(TAG, "Init OkDownload instance")
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }

        // A dedicated background looper keeps message handling and the blocking scans off the main
        // thread; onDestroy ends it with quitSafely.
        HandlerThread("ServiceStartArguments", Process.THREAD_PRIORITY_BACKGROUND)
            .apply { start() }
            .also {
                Log.d(TAG, "Start handler thread")
            }
            .run {
                // The channel is created before any startForeground call, which posts its
                // notification on this channel id from API 26 onwards.
                createNotificationChannel(
                    UPDATE_SERVICE_CHANNEL_ID,
                    "Update Service"
                )

                // Computed before mInHandler exists. This order works because resetGameStatus only
                // queries the package manager and mUpdateFiles and sends no message.
                resetGameStatus()
                mInHandler = IncomingHandler(looper)
                mMessenger = Messenger(mInHandler)
            }

    }

    private fun createNotificationChannel(id: String, name: String) {
        Log.i(TAG, "createNotificationChannel")
        // Notification channels exist only from API 26; on older systems NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel(
                id, name, NotificationManager.IMPORTANCE_LOW
            ).apply {
                getSystemService(NotificationManager::class.java)?.createNotificationChannel(this)
                Log.d(TAG, "Create notification channel")
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        Log.i(TAG, "onStartCommand")
        val returnFlag = super.onStartCommand(intent, flags, startId)
        // A foreground start returns START_NOT_STICKY, so the system does not recreate the service
        // after killing it; every other action returns the superclass flag.
        when (intent?.action) {
            ACTION_START_FOREGROUND_SERVICE -> {
                Log.d(TAG, "Receive ACTION_START_FOREGROUND_SERVICE")
                startForegroundService()
                return START_NOT_STICKY
            }
            ACTION_STOP_FOREGROUND_SERVICE -> {
                Log.d(TAG, "Receive ACTION_STOP_FOREGROUND_SERVICE")
                stopForegroundService()
            }
        }
        return returnFlag
    }

    private fun startForegroundService() {
        Log.i(TAG, "startForegroundService")
        // Below API 26 nothing happens here, so the service is never promoted to the foreground on
        // those systems.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(FOREGROUND_NOTIFICATION_ID, createNotification(true))
            Log.d(TAG, "Start foreground")
        }
    }

    /**
     * Progress max and value are kilobytes cast to Int, and with indeterminate true the bar
     * ignores them. For example, a total of 104 857 600 bytes with 52 428 800 received gives max
     * 102400 and progress 51200, a half-full bar.
     */
    private fun createNotification(indeterminate: Boolean): Notification {
        Log.i(TAG, "createNotification")
        // Tapping the notification opens the launcher's own launch activity, reusing its task when
        // one exists.
        val notificationIntent = packageManager.getLaunchIntentForPackage(packageName)?.setPackage(null)?.setFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED)
        val pendingIntent: PendingIntent =
            PendingIntent.getActivity(this, 0, notificationIntent, 0 )

        return NotificationCompat.Builder(this, UPDATE_SERVICE_CHANNEL_ID)
            .setContentTitle(getString(R.string.update))
            .setContentText(getString(R.string.update_game_data))
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .setProgress(
                (mTotalLength / byteToKByteDivider).toInt(),
                (mDownloadedLength / byteToKByteDivider).toInt(),
                indeterminate
            )
            .build()
    }

    internal fun stopForegroundService() {
        Log.i(TAG, "stopForegroundService")
        // Passing true also removes the notification.
        stopForeground(true)
        Log.d(TAG, "Stop foreground")
    }

    override fun onBind(intent: Intent): IBinder? {
        Log.i(TAG, "onBind")
        // Returns null only if onCreate has not yet set the messenger.
        return mMessenger?.binder
    }

    override fun onUnbind(intent: Intent): Boolean {
        Log.i(TAG, "onUnbind")
        // Returning false means the system does not call onRebind for later binds.
        return false
    }

    override fun onRebind(intent: Intent) {
        Log.i(TAG, "onRebind")
    }

    override fun onDestroy() {
        Log.i(TAG, "onDestroy")
        // onDownloadComplete unregisters itself once its download is done; this covers a service
        // destroyed while the launcher download is still pending.
        if (onDownloadComplete.isRegistered) {
            unregisterReceiver(onDownloadComplete)
            Log.d(TAG, "Unregister receiver")
        }
        // Checking isInitialized avoids building the queue only to stop it.
        if (mVolleyQueue.isInitialized()) mVolleyQueue.value.stop()
        // Ends the handler thread once the messages already due have been handled.
        mInHandler.looper.quitSafely()
    }

    /**
     * Removing the task stops the service and then ends the whole process, so any running
     * downloads and scans in that process end with it.
     */
    override fun onTaskRemoved(rootIntent: Intent?) {
        Log.i(TAG, "onTaskRemoved")
        stopSelf()
        exitProcess(0)
    }

    internal fun isGamePackageExists(): Boolean {
        Log.i(TAG, "isGamePackageExists")
        packageManager?.let {
            try {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and that exception is the only path to a false result.
                it.getPackageInfo(GAME_PACKAGE_NAME, PackageManager.GET_META_DATA)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.d(TAG, "Game package is false")
                return false
            }

        }
        Log.d(TAG, "Game package is true")
        return true
    }

    /**
     * Replies directly only on its two failure paths. A successful response body goes to
     * CheckUpdateListener, and the foreground state is started here before the request is sent.
     */
    fun checkUpdate() {
        Log.i(TAG, "checkUpdate")
        startForegroundService()
        setUpdateStatus(UpdateStatus.CheckUpdate)
        // The code treats an empty name as meaning that no server is currently reachable.
        val serverName = FileServers.reachableConnection
        mLastOperationStatus = Errno.NoError
        if (serverName.isEmpty()) {
            mLastOperationStatus = Errno.UpdateServerUnreachable
            Message.obtain(mInHandler, CHECK_UPDATE).also { msg ->
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
                Log.w(TAG, "Send message server unreachable $this")
            }
            stopForegroundService()
            return
        }

        val getRequest = StringRequest(
            Request.Method.GET, serverName.plus(UPDATE_JSON_PATH), CheckUpdateListener(this@UpdateService),
            Response.ErrorListener {
                // The current server is marked unreachable before the failure reply. Unlike the
                // no-server reply above, this reply also carries status false.
                FileServers.currentServerIsUnreachable()
                mLastOperationStatus = Errno.UpdateServerUnreachable
                setUpdateStatus(UpdateStatus.Undefined)
                Message.obtain(mInHandler, CHECK_UPDATE).also { msg ->
                    msg.data.putBoolean("status", false)
                    msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                    msg.replyTo = mMessenger
                }.run {
                    mActivityMessenger?.send(this)
                    Log.w(TAG, "Send message server unreachable $this")
                }
                stopForegroundService()
            }
        )
        mVolleyQueue.value.add(getRequest)
        Log.v(TAG, "Add to queue $getRequest")
    }

    /**
     * True when the installed version code is below mUpdateVersionCode; for example, installed 14
     * with manifest 15 gives true. It also returns true when the package is missing, so a missing
     * game counts as needing the package download.
     */
    internal fun isGameUpdateExists(): Boolean {
        Log.i(TAG, "isGameUpdateExists")
        packageManager?.let { manager ->
            try {
                // longVersionCode exists from API 28; older systems give the Int versionCode,
                // widened to Long.
                val currentVersionCode: Long? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    manager.getPackageInfo(GAME_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)?.longVersionCode
                } else {
                    manager.getPackageInfo(GAME_PACKAGE_NAME, PackageManager.GET_ACTIVITIES)?.versionCode?.toLong()
                }
                Log.v(TAG, "currentVersionCode $currentVersionCode mUpdateVersionCode $mUpdateVersionCode")
                currentVersionCode?.let { currentVersion ->
                    return currentVersion < mUpdateVersionCode
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.v(TAG, e.toString())
            }
        }
        return true
    }

    /**
     * Returns false while mUpdateFiles is empty, for example before any data check result has been
     * stored in it.
     */
    internal fun isGameDataUpdateExists(): Boolean {
        Log.i(TAG, "isGameDataUpdateExists")
        return mUpdateFiles.isNotEmpty()
    }

    internal fun resetGameStatus() {
        Log.i(TAG, "resetGameStatus")
        // A missing package gives NotExist. Otherwise a newer package or pending data files give
        // UpdateRequired, and anything else gives Updated. Below API 24 every case is replaced by
        // UnsupportedVersion.
        mGameStatus = if (!isGamePackageExists()) {
            GameStatus.NotExist
        } else {
            if (isGameUpdateExists() || isGameDataUpdateExists()) {
                GameStatus.UpdateRequired
            } else {
                GameStatus.Updated
            }
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            mGameStatus = GameStatus.UnsupportedVersion
        }
        Log.d(TAG, "mGameStatus $mGameStatus")
    }

    /**
     * When no newer package is needed it replies status true at once. Otherwise the reply comes
     * from downloadGame's listener when the download ends.
     */
    fun updateGame() {
        Log.i(TAG, "updateGame")
        if (isGameUpdateExists()) {
            setUpdateStatus(UpdateStatus.DownloadGame)
            downloadGame()
        } else {
            setUpdateStatus(UpdateStatus.Undefined)
            Message.obtain(mInHandler, UPDATE_GAME).also { msg ->
                msg.data.putBoolean("status", true)
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
                Log.i(TAG, "Send message game updated $this")
            }
        }
    }

    fun updateGameData() {
        Log.i(TAG, "updateGameData")
        if (isGameDataUpdateExists()) {
            setUpdateStatus(UpdateStatus.DownloadGameData)
            downloadGameData()
        } else {
            setUpdateStatus(UpdateStatus.Undefined)
            Message.obtain(mInHandler, UPDATE_GAME_DATA).also { msg ->
                msg.data.putBoolean("status", true)
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
                Log.v(TAG, "Send message game data updated $this")
            }
        }
    }

    /**
     * Downloads the game package into the app's external files dir as GAME_DOWNLOAD_NAME. On
     * success it sends the package's absolute path to the client; this service does not install
     * the package itself.
     */
    private fun downloadGame() {
        startForegroundService()
        Log.i(TAG, "downloadGame")
        // An earlier copy is deleted first, so the completed file can only come from this run.
        File(getExternalFilesDir(null), GAME_DOWNLOAD_NAME).also {
            if (it.exists()) {
                it.delete()
                Log.v(TAG, "$it delete")
            }
        }

        // Progress callbacks are throttled to at most one every 100 ms.
        val downloadContextBuilder = DownloadContext.QueueSet()
            .setMinIntervalMillisCallbackProcess(100)
            .commit()
        Log.v(TAG, "Create download builder")

        // The counters are reset before the server check, so a failed start leaves the
        // notification at zero.
        mDownloadedLength = 0
        mTotalLength = 0

        val serverName = FileServers.reachableConnection
        mLastOperationStatus = Errno.NoError
        if (serverName.isEmpty()) {
            mLastOperationStatus = Errno.UpdateServerUnreachable
            Message.obtain(mInHandler, UPDATE_GAME).also { msg ->
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
                Log.w(TAG, "Send message server unreachable $this")
            }
            stopForegroundService()
            return
        }

        val task = DownloadTask.Builder(
            serverName.plus(UPDATE_GAME_PATH),
            File(getExternalFilesDir(null), GAME_DOWNLOAD_NAME))
            .setConnectionCount(1)
            .build().also { downloadContextBuilder.bindSetTask(it) }
        Log.v(TAG, "Create download task")

        mDownloadContext = downloadContextBuilder.build()
        Log.v(TAG, "Download build")

        mSpeedCalculator = SpeedCalculator()

        mLastOperationStatus = Errno.NoError
        mDownloadContext?.start(createListener1(
            null, null,
            { downloadTask, blockCount, currentOffset, totalLength ->
                Log.v(TAG, "Download connect $downloadTask $blockCount $currentOffset $totalLength")
                // Here the total comes from the server's response, whereas game data uses
                // mUpdateFilesNeedSize.
                mTotalLength = totalLength
            },
            { downloadTask, currentOffset, totalLength ->
                Log.v(TAG, "Download progress $downloadTask $currentOffset $totalLength")
                // Uses the outer task, which is the only task in this context, so it is the same
                // task as downloadTask.
                calcSpeed(task, currentOffset)
                task.addTag(CURRENT_PROGRESS, currentOffset)
                updateStatusInfoAndProgress(UpdateStatus.DownloadGame, false)
            },
            { downloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model? ->
                Log.i(TAG, "End download $downloadTask $cause $realCause $model")
                // Any end cause other than COMPLETED or SAME_TASK_BUSY is handled as a failure;
                // both of those causes fall through to the success reply.
                if (cause != EndCause.COMPLETED && cause != EndCause.SAME_TASK_BUSY) {
                    Log.v(TAG, "Status operation after error $mLastOperationStatus")
                    // mLastOperationStatus was set to NoError before the start, so the first
                    // failure always passes this test. Setting ConnectionRefused below makes any
                    // later end callback from a cancelled task return early, so only one failure
                    // reply is sent.
                    if (mLastOperationStatus == Errno.ConnectionRefused) {
                        Log.v(TAG, "Repeat already requested")
                        return@createListener1
                    }
                    Log.v(TAG, "Request repeat download")
                    FileServers.currentServerIsUnreachable()
                    mLastOperationStatus = Errno.ConnectionRefused
                    // Cancels every task in the OkDownload dispatcher, not only the tasks of this
                    // context.
                    OkDownload.with().downloadDispatcher().cancelAll()
                    Log.v(TAG, "Cancel all download")
                    mDownloadContext?.stop()
                    Log.v(TAG, "Stop download context")
                    // Status is recomputed, the notification switches to indeterminate and the
                    // phase resets before the failure reply is sent; the foreground state is
                    // dropped last.
                    resetGameStatus()
                    updateStatusInfoAndProgress(UpdateStatus.DownloadGame, true)
                    setUpdateStatus(UpdateStatus.Undefined)
                    Message.obtain(mInHandler, UPDATE_GAME).also { msg ->
                        msg.data.putBoolean("status", false)
                        msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        msg.replyTo = mMessenger
                    }.run {
                        mActivityMessenger?.send(this)
                        Log.w(TAG, "Send message download canceled $this")
                    }
                    stopForegroundService()
                    return@createListener1
                }

                // On success the bar becomes indeterminate, the client receives status true and
                // the absolute package path, and the context is stopped only after that reply.
                updateStatusInfoAndProgress(UpdateStatus.DownloadGame, true)
                val apkPath = File(getExternalFilesDir(null), GAME_DOWNLOAD_NAME)
                resetGameStatus()
                setUpdateStatus(UpdateStatus.Undefined)
                Message.obtain(mInHandler, UPDATE_GAME).also { msg ->
                    msg.data.putBoolean("status", true)
                    msg.data.putString("apkPath", apkPath.absolutePath)
                    msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                    msg.replyTo = mMessenger
                }.run {
                    mActivityMessenger?.send(this)
                    Log.i(TAG, "Send message download done $this")
                }
                mDownloadContext?.stop()
                stopForegroundService()
            }), false)
    }

    /**
     * Builds one OkDownload task per entry of mUpdateFiles, mapping each local path to a server
     * URL. The tasks run in parallel, and the final reply is sent only once every task has ended
     * or one has failed.
     */
    private fun downloadGameData() {
        Log.i(TAG, "downloadGameData")
        startForegroundService()

        val downloadContextBuilder = DownloadContext.QueueSet()
            .setMinIntervalMillisCallbackProcess(100)
            .commit()
        Log.v(TAG, "Create download builder")

        mDownloadedLength = 0
        mTotalLength = 0

        val serverName = FileServers.reachableConnection
        mLastOperationStatus = Errno.NoError
        if (serverName.isEmpty()) {
            mLastOperationStatus = Errno.UpdateServerUnreachable
            Message.obtain(mInHandler, UPDATE_GAME_DATA).also { msg ->
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
                Log.w(TAG, "Send message server unreachable $this")
            }
            stopForegroundService()
            return
        }

        val taskIdList = arrayListOf<Int>()
        for (index in 0 until mUpdateFiles.size) {
            var fileUrl = ""

            val sourceFilePath = mUpdateFiles[index]
            var destFilePath = mUpdateFiles[index]
            if (mUpdateFiles[index].contains(GAME_DATA_DIR)) {
                // An archive member such as /Android/data/<package>/samp.obb/x is fetched from
                // mobile/cachegame/data/<package>/samp.obb/x and saved as
                // /Android/data/<package>/samp.obb_TMP/x, because the archive itself is a single
                // file.
                if (mUpdateFiles[index].contains(SAMP_CACHE_FILE_NAME)) {
                    fileUrl = serverName.plus(
                        UPDATE_FILES_PATH.plus(
                            mUpdateFiles[index]
                                .replace("$ANDROID_PREFIX/", "")
                        )
                    )
                    destFilePath = sourceFilePath.replace(SAMP_CACHE_FILE_NAME, SAMP_CACHE_TMP_DIR_NAME)
                } else {
                    // Other data and obb paths keep their local location as the destination and
                    // drop the /Android/ prefix for the URL.
                    fileUrl = serverName
                        .plus(UPDATE_FILES_PATH)
                        .plus(mUpdateFiles[index].replace("$ANDROID_PREFIX/", ""))
                }
            } else if (mUpdateFiles[index].contains(GAME_OBB_DIR)) {
                fileUrl = serverName
                    .plus(UPDATE_FILES_PATH)
                    .plus(mUpdateFiles[index].replace("$ANDROID_PREFIX/", ""))
            }

            // Paths are relative to the external storage root, and their leading slash only
            // separates them from that root.
            val destFile = File(
                Environment.getExternalStorageDirectory(),
                destFilePath
            )
            Log.v(TAG, "destFile $destFile")
            // A failed mkdirs is only logged; the task for this file is still queued.
            destFile.parentFile?.let {
                if (!it.exists() && !it.mkdirs()) {
                    Log.e(TAG, "Error make directory ${it.absolutePath}")
                }
            }

            // Each breakpoint from an unfinished earlier run that targets this same file is
            // rewritten with the URL built above, keeping its stored id, so the saved progress
            // refers to the URL this run requests.
            for (taskId in notFinishedTaskIdList()) {
                Log.v(TAG, "Not finished taskId $taskId")
                val breakPoint = OkDownload.with().breakpointStore().get(taskId)
                if (breakPoint != null && breakPoint.file == destFile) {
                    breakPoint
                        .copyWithReplaceIdAndUrl(taskId, fileUrl)
                        .also {
                            OkDownload.with().breakpointStore().update(it)
                            Log.i(TAG, "Update breakPoint $it $taskId")
                        }
                }
            }

            val task = DownloadTask.Builder(fileUrl, destFile)
                .setConnectionCount(1)
                .build()
                .also { downloadContextBuilder.bindSetTask(it) }
            Log.v(TAG, "Create download ${task}")
            // Ids are kept both in this local list, which the end callback drains, and in
            // preferences, which outlive the process.
            taskIdList.add(task.id)
        }

        mDownloadContext = downloadContextBuilder.build()
        Log.v(TAG, "Download build")

        mSpeedCalculator = SpeedCalculator()
        // Saved before the start, so calculateNotFinishedFiles in a later run still sees these
        // tasks if this run never finishes.
        saveDownloadTaskIdList(taskIdList)

        mLastOperationStatus = Errno.NoError
        // The total is the manifest size sum rather than the lengths the server reports, and
        // progress is the sum of per-task deltas from calcSpeed. For example, three 10 MB files
        // give 31 457 280.
        mTotalLength = mUpdateFilesNeedSize
        Log.v(TAG, "Get contentLength $mUpdateFilesNeedSize")


        mDownloadContext?.start(createListener1(
            null,
            null,
            GameDataConnectListener(),
            { downloadTask, currentOffset, totalLength ->
                Log.v(TAG, "Download progress $downloadTask $currentOffset $totalLength")
                // The false passed to start runs the tasks in parallel. Each task keeps its own
                // offset tag, so the deltas of tasks running side by side do not mix.
                calcSpeed(downloadTask, currentOffset)
                downloadTask.addTag(CURRENT_PROGRESS, currentOffset)
                updateStatusInfoAndProgress(UpdateStatus.DownloadGameData, false)
            },
            { downloadTask, cause: EndCause, realCause: Exception?, model: Listener1Assist.Listener1Model? ->
                Log.v(TAG, "End download $downloadTask $cause $realCause $model")
                if (cause != EndCause.COMPLETED && cause != EndCause.SAME_TASK_BUSY) {
                    Log.v(TAG, "Status operation after error $mLastOperationStatus")
                    // Several parallel tasks can fail or be cancelled around the same time. Only
                    // the first one to arrive here reports, because it sets ConnectionRefused
                    // before cancelling the rest.
                    if (mLastOperationStatus == Errno.ConnectionRefused) {
                        Log.v(TAG, "Repeat already requested")
                        return@createListener1
                    }
                    Log.v(TAG, "Request repeat download")
                    FileServers.currentServerIsUnreachable()
                    mLastOperationStatus = Errno.ConnectionRefused
                    OkDownload.with().downloadDispatcher().cancelAll()
                    Log.v(TAG, "Cancel all download")
                    mDownloadContext?.stop()
                    Log.v(TAG, "Stop download context")
                    // Only the in-memory list is cleared. The ids saved in preferences stay, so
                    // the next check still treats these files as unfinished.
                    taskIdList.clear()
                    resetGameStatus()
                    updateStatusInfoAndProgress(UpdateStatus.DownloadGameData, true)
                    setUpdateStatus(UpdateStatus.Undefined)
                    Message.obtain(mInHandler, UPDATE_GAME_DATA).also { msg ->
                        msg.data.putBoolean("status", false)
                        msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        msg.replyTo = mMessenger
                    }.run {
                        mActivityMessenger?.send(this)
                        Log.w(TAG, "Send message download canceled $this")
                    }
                    stopForegroundService()
                    return@createListener1
                }

                // Each finished task removes its own id, and the rest of this block runs for the
                // last task to finish. For example, with ids [5, 9], finishing 5 leaves [9] and
                // returns, while finishing 9 empties the list and continues.
                taskIdList.remove(downloadTask.id)
                if (taskIdList.isNotEmpty()) {
                    Log.v(TAG, "taskIdList isNotEmpty")
                    return@createListener1
                }
                Log.v(TAG, "taskIdList empty")

                updateStatusInfoAndProgress(UpdateStatus.DownloadGameData, true)
                // The saved ids are removed only now, once every task has completed.
                removeDownloadTaskIdList()

                // Let's move samp files to zip archive
                var moveToZipHasErrors = 0
                // A ZipException is recorded as a flag rather than thrown, so the check below
                // still sends its reply and drops the foreground state.
                try {
                    moveSampFilesToZip()
                } catch (e: ZipException) {
                    e.printStackTrace()
                    moveToZipHasErrors = 1
                }

                // Launcher searches again corrupted files
                if (!searchCorruptedFiles() || moveToZipHasErrors != 0) {
                    // This path keeps mUpdateFiles, so status stays UpdateRequired and a later
                    // UPDATE_GAME_DATA request retries the same list.
                    resetGameStatus()
                    updateStatusInfoAndProgress(UpdateStatus.DownloadGameData, true)
                    setUpdateStatus(UpdateStatus.Undefined)
                    mLastOperationStatus = Errno.CorruptedFilesFound
                    Message.obtain(mInHandler, UPDATE_GAME_DATA).also { msg ->
                        msg.data.putBoolean("status", false)
                        msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        msg.replyTo = mMessenger
                    }.run {
                        mActivityMessenger?.send(this)
                        Log.w(TAG, "Send message file broken $this")
                    }
                    mDownloadContext?.stop()
                    stopForegroundService()
                    return@createListener1
                }

                // The pending list is cleared before resetGameStatus, which lets the status become
                // Updated when the installed package is also current.
                mUpdateFiles.clear()
                mUpdateFilesNeedSize = 0L
                resetGameStatus()
                setUpdateStatus(UpdateStatus.Undefined)
                Message.obtain(mInHandler, UPDATE_GAME_DATA).also { msg ->
                    msg.data.putBoolean("status", true)
                    msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                    msg.replyTo = mMessenger
                }.run {
                    mActivityMessenger?.send(this)
                    Log.i(TAG, "Send message download done $this")
                }
                mDownloadContext?.stop()
                stopForegroundService()
            }
        ), false)
    }

    /**
     * runBlocking waits on whichever thread calls it until the search returns its result.
     */
    private fun searchCorruptedFiles(): Boolean = runBlocking {
        SearchCorruptedFiles(this@UpdateService)()
    }

    /**
     * Reads back the ids stored by saveDownloadTaskIdList, parsing each string to Int; an absent
     * key gives an empty list.
     */
    private fun notFinishedTaskIdList(): ArrayList<Int> {
        Log.i(TAG, "notFinishedTaskIdList")
        val sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        val taskIdList = arrayListOf<Int>()
        val taskIdSet = sharedPref.getStringSet(TASK_ID_LIST_KEY, mutableSetOf())
        Log.v(TAG, "Not finished ${taskIdSet?.size}")
        taskIdSet?.let {
            for (elem in it) {
                taskIdList.add(elem.toInt())
            }
        }
        return taskIdList
    }

    /**
     * SharedPreferences can only store a set of strings, so the ids are written as strings. The
     * new set replaces the old one, and apply writes it asynchronously.
     */
    private fun saveDownloadTaskIdList(list: ArrayList<Int>) {
        Log.i(TAG, "saveDownloadTaskIdList")
        val sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        with(sharedPref?.edit()) {
            val setValue = mutableSetOf<String>()
            Log.i(TAG, "Save list ${list.size}")
            list.forEach {
                setValue.add(it.toString())
            }
            this?.remove(TASK_ID_LIST_KEY)
            this?.putStringSet(TASK_ID_LIST_KEY, setValue)
            this?.apply()
        }
    }

    private fun removeDownloadTaskIdList() {
        Log.i(TAG, "removeDownloadTaskIdList")
        val sharedPref = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        with(sharedPref?.edit()) {
            this?.remove(TASK_ID_LIST_KEY)
            this?.apply()
        }
    }

    /**
     * Refreshes the notification and sends a progress message to the client. For example, 52 428
     * 800 of 104 857 600 bytes give current 51200 and total 102400, with withProgress true only
     * when not indeterminate.
     */
    private fun updateStatusInfoAndProgress(updateStatus: UpdateStatus, indeterminate: Boolean) {
        Log.i(TAG, "updateStatusInfoAndProgress")
        NotificationManagerCompat.from(this).notify(FOREGROUND_NOTIFICATION_ID, createNotification(indeterminate))
        Message.obtain(mInHandler, UPDATE_STATUS).also { msg ->
            msg.data.putString("status", updateStatus.name)
            msg.data.putBoolean("withProgress", !indeterminate)
            msg.data.putInt("current", (mDownloadedLength / byteToKByteDivider).toInt())
            msg.data.putInt("total", (mTotalLength / byteToKByteDivider).toInt())
            msg.data.putString("timeLeft", timeLeft())
            msg.data.putString("speed", mSpeedCalculator!!.speed())
            msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
            msg.replyTo = mMessenger
        }.run {
            mActivityMessenger?.send(this)
        }
    }

    /**
     * Runs after every data task has completed. Members downloaded into the temporary directory
     * are combined with the old archive's contents and written out as a new archive at the archive
     * path.
     */
    private fun moveSampFilesToZip() {
        Log.i(TAG, "moveSampFilesToZip")
        val destFile = Environment.getExternalStorageDirectory().path
            .plus("$GAME_DATA_DIR/$SAMP_CACHE_TMP_DIR_NAME")
        // No temporary directory means no archive member was downloaded this time, so the archive
        // is left as it is.
        if (!File(destFile).exists()) return

        // Unpacks the existing zip file into the temporary directory, then removes it
        val zipFile =
            Environment.getExternalStorageDirectory().path.plus("$GAME_DATA_DIR/$SAMP_CACHE_FILE_NAME")
        ZipManager.unpackZip(destFile, zipFile)
        // The old archive is deleted after being unpacked, so the new archive is written to a
        // fresh file.
        File(zipFile).delete()

        // Archives file to zip
        ZipManager.moveDirectoryToZip(destFile, zipFile, ZipOutputStream.STORED)

        // and delete
        deleteRecursive(File(destFile))
    }

    /**
     * Deletes the children depth first and then the entry itself. all stops at the first child
     * that fails, and any failure returns false and keeps the parent. A directory whose listFiles
     * returns null is treated as empty.
     */
    private fun deleteRecursive(fileOrDirectory: File): Boolean {
        Log.i(TAG, "deleteRecursive")
        return fileOrDirectory.isDirectory.let { isDir ->
            val files = if(isDir) fileOrDirectory.listFiles() else null
            (if(isDir && files != null) {
                files.all { deleteRecursive(it) }
            } else {
                true
            }) && fileOrDirectory.delete()
        }
    }

    /**
     * Turns the absolute offset that OkDownload reports into the bytes received since the previous
     * callback. For example, a tag of 1 048 576 and an offset of 1 572 864 add 524 288 to the
     * speed sample and to mDownloadedLength. With no tag yet, the whole offset counts.
     */
    private fun calcSpeed(task: DownloadTask, currentOffset: Long) {
        Log.i(TAG, "calcSpeed")
        val sp = task.getTag(CURRENT_PROGRESS) ?: 0L

        val value = currentOffset - sp as Long
        mSpeedCalculator?.downloading(value)
        mDownloadedLength += value
    }

    /**
     * Estimates the remaining time from the bytes still expected and the measured speed, and
     * returns an empty string when the speed is at or below 0.1 bytes per second.
     */
    private fun timeLeft(): String {
        Log.i(TAG, "timeLeft")
        if (mSpeedCalculator!!.bytesPerSecondAndFlush <= 0.1) {
            return ""
        }
        // The 1e-5 added to the speed keeps the divisor above zero. For example, 5 000 000 bytes
        // left at 40 000 B/s give 125 s, which formats as 2 min, 5 sec.
        val secondsLeft = (mTotalLength - mDownloadedLength).toDouble() / (1e-5 + mSpeedCalculator!!.bytesPerSecondAndFlush)
        val timeLeft = secondsLeft * 1000

        // Each unit is taken modulo its range, so whole days are dropped: 25 hours shows as 1 h,
        // and exactly 3600 s shows as 1 h with no minutes or seconds.
        var mod = (timeLeft / 1000).rem(60)
        val sec: String = if (mod < 1) "" else "${mod.toInt()} sec"
        mod = (timeLeft / 60000).rem(60)
        val minutes: String = if (mod < 1) "" else "${mod.toInt()} min, "
        mod = (timeLeft / 3600000).rem(24)
        val hours: String = if (mod < 1) "" else "${mod.toInt()} h, "

        val result = "$hours$minutes$sec"
        // When every unit rounds below one, the empty result is reported as 1 sec.
        return if (result == "") "1 sec" else result
    }

    /**
     * An unchanged status sends nothing. A change sends the new phase together with
     * mLastOperationStatus as it is at the moment of the call.
     */
    internal fun setUpdateStatus(status: UpdateStatus) {
        Log.i(TAG, "setUpdateStatus")
        if (mUpdateStatus == status) {
            return
        }
        mUpdateStatus = status
        Message.obtain(mInHandler, UPDATE_STATUS).also { msg ->
            msg.data.putString("status", mUpdateStatus.name)
            msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
            msg.replyTo = mMessenger
        }.run {
            mActivityMessenger?.send(this)
        }
    }

    /**
     * Compares the three manifest trees with the files on external storage in three parallel
     * coroutines, then returns the paths to download and their summed size in bytes.
     * calculateNotFinishedFiles runs first so that checkFiles can see the set of unfinished files.
     */
    internal suspend fun checkGameDataUpdate(
        sampObbInfo: JSONArray, dataInfo: JSONArray, obbInfo: JSONArray
    ): Pair<List<String>, Long> {
        Log.i(TAG, "checkGameDataUpdate")
        startForegroundService()

        calculateNotFinishedFiles()

        val d1 = GlobalScope.async {
            Log.v(TAG, "sampObb scan")
            val file = Environment.getExternalStorageDirectory().path.plus(
                "$GAME_DATA_DIR/$SAMP_CACHE_FILE_NAME")
            // The archive's CRC map is prepared before its tree is checked and cleared right after
            // the check returns.
            prepareSampObbCrcMap(file)
            checkFiles(sampObbInfo, "",
                "$GAME_DATA_DIR/$SAMP_CACHE_FILE_NAME"
            ).also { ZipManager.clearCrcMap(file) }
        }
        val d2 = GlobalScope.async {
            Log.v(TAG, "data scan")
            checkFiles(dataInfo, "", "$GAME_DATA_DIR/files")
        }
        val d3 = GlobalScope.async {
            Log.v(TAG, "obb scan")
            checkFiles(obbInfo, "", GAME_OBB_DIR)
        }

        // The order of the awaits does not change the result, because the list is always built in
        // the order data, archive, obb.
        val dataFiles = d2.await()
        val sampObbFiles = d1.await()
        val obbFiles = d3.await()
        Log.v(TAG, "Scan done")

        var fileSizeSum: Long = 0
        // Pair is immutable, so the sizes are summed in a local variable and applied with copy,
        // while the mutable list inside is filled in place. For example, data files of 100 and 200
        // bytes plus one obb file of 50 give three paths and 350.
        return Pair(mutableListOf<String>(), 0L).apply {
            for (elem in dataFiles) {
                first.add(elem.first)
                fileSizeSum += elem.second
            }
            for (elem in sampObbFiles) {
                first.add(elem.first)
                fileSizeSum += elem.second
            }
            for (elem in obbFiles) {
                first.add(elem.first)
                fileSizeSum += elem.second
            }
        }.copy(second = fileSizeSum).also {
            Log.d(TAG, "need download data(${dataFiles.size}) sampObb(${sampObbFiles.size}) obb(${obbFiles.size}) sum $fileSizeSum")
            stopForegroundService()
        }
    }

    // A broken archive is removed, so its files are downloaded again
    internal fun prepareSampObbCrcMap(file: String) {
        // Any partly built map is cleared before the archive file is deleted.
        try {
            ZipManager.prepareCrcMap(file)
        } catch (e: ZipException) {
            ZipManager.clearCrcMap(file)
            File(file).delete()
            Log.w(TAG, e.toString())
        }
    }

    /**
     * Walks a manifest tree recursively. A dir entry recurses with its name appended to dir, and a
     * file entry is compared with the file at destDir plus dir plus name. Entries of any other
     * type are ignored.
     */
    private fun checkFiles(sources: JSONArray, dir: String, destDir: String): List<Pair<String, Long>> {
        Log.i(TAG, "checkFiles")
        startForegroundService()
        val filesStack = mutableListOf<Pair<String, Long>>()
        for (i in 0 until sources.length()) {
            val elem = sources.getJSONObject(i)
            // dir starts as an empty string. For example, destDir /Android/obb/<package>, a dir
            // entry main and a file x give /Android/obb/<package>/main/x.
            if (elem.getString("type") == "dir") {
                val data = elem.getJSONArray("data")
                val elemName = elem.getString("name")
                filesStack.addAll(checkFiles(data, "$dir/$elemName", destDir))
            } else if (elem.getString("type") == "file") {
                var needToDownload = true
                val elemName = elem.getString("name")
                val destFile = File(Environment.getExternalStorageDirectory(), "$destDir$dir/$elemName")
                // An entry whose name resolves outside destDir, such as ../x, is skipped and never
                // queued for download.
                if (!isInsideDir(File(Environment.getExternalStorageDirectory(), destDir), destFile)) {
                    Log.w(TAG, "Skip file outside of $destDir: $destFile")
                    continue
                }
                // size and hash are read as strings and then parsed, so a non-numeric value throws
                // NumberFormatException and aborts the scan.
                val fileSize = elem.getString("size").toLong()
                val expectedCheckSum = elem.getString("hash").toLong()

                val (isFileFromArchive, zipFileName) = ZipManager.isFileFromArchive(destFile)
                if (isFileFromArchive) {
                    val fileName = destFile.absolutePath.substringAfter("$zipFileName/")
                    val zipFile = File(zipFileName)
                    // An archive member passes only when the archive exists and the member's
                    // checksum equals hash.
                    if (zipFile.exists() && ZipManager.fileCheckSum(zipFileName, fileName) == expectedCheckSum) {
                        needToDownload = false
                    }
                } else {
                    // A plain file is checked by length only: a file of the right size that was
                    // not part of an unfinished download is accepted.
                    if (destFile.exists() && destFile.length() == fileSize && !mNotFinishedFiles.contains(destFile.path)) {
                        needToDownload = false
                    }
                }

                if (needToDownload) {
                    filesStack.add(Pair("$destDir$dir/$elemName", fileSize))
                }
            }
        }
        Log.v(TAG, "update files $filesStack")
        Log.i(TAG, "update files ${filesStack.size}")
        stopForegroundService()
        return filesStack
    }

    /**
     * Uses the same walk as checkFiles, but plain files are verified with CRC32FileChecker against
     * hash. Each path maps to its expected hash instead of a size, and a path seen twice keeps its
     * last value.
     */
    internal fun createFileMap(sources: JSONArray, dir: String, destDir: String): Map<String, Long> {
        Log.i(TAG, "createFileMap")
        startForegroundService()
        val filesStack = mutableMapOf<String, Long>()
        for (i in 0 until sources.length()) {
            val elem = sources.getJSONObject(i)
            if (elem.getString("type") == "dir") {
                val data = elem.getJSONArray("data")
                val elemName = elem.getString("name")
                filesStack.putAll(createFileMap(data, "$dir/$elemName", destDir))
            } else if (elem.getString("type") == "file") {
                var needToDownload = true
                val elemName = elem.getString("name")
                val destFile = File(Environment.getExternalStorageDirectory(), "$destDir$dir/$elemName")
                if (!isInsideDir(File(Environment.getExternalStorageDirectory(), destDir), destFile)) {
                    Log.w(TAG, "Skip file outside of $destDir: $destFile")
                    continue
                }
                val expectedCheckSum = elem.getString("hash").toLong()

                val (isFileFromArchive, zipFileName) = ZipManager.isFileFromArchive(destFile)
                if (isFileFromArchive) {
                    val fileName = destFile.absolutePath.substringAfter("$zipFileName/")
                    val zipFile = File(zipFileName)
                    if (zipFile.exists() && ZipManager.fileCheckSum(zipFileName, fileName) == expectedCheckSum) {
                        needToDownload = false
                    }
                } else {
                    if (destFile.exists() && CRC32FileChecker().check(destFile, expectedCheckSum)) {
                        needToDownload = false
                    }
                }

                if (needToDownload) {
                    filesStack["$destDir$dir/$elemName"] = expectedCheckSum
                }
            }
        }
        Log.v(TAG, "update files $filesStack")
        Log.i(TAG, "update files ${filesStack.size}")
        stopForegroundService()
        return filesStack
    }

    /**
     * Compares canonical paths, which resolve .. and symlinks. The separator suffix stops /a/bc
     * from counting as inside /a/b, and an IOException while resolving counts as outside.
     */
    private fun isInsideDir(baseDir: File, file: File): Boolean {
        return try {
            val basePath = baseDir.canonicalPath
            val filePath = file.canonicalPath
            filePath == basePath || filePath.startsWith(basePath + File.separator)
        } catch (e: java.io.IOException) {
            false
        }
    }

    /**
     * Rebuilds mNotFinishedFiles from the breakpoints of the saved task ids, skipping ids that
     * have no breakpoint. A breakpoint without a file adds the string null.
     */
    private fun calculateNotFinishedFiles() {
        Log.i(TAG, "calculateNotFinishedFiles")
        mNotFinishedFiles.clear()
        for (taskId in notFinishedTaskIdList()) {
            val breakPoint = OkDownload.with().breakpointStore().get(taskId)
            breakPoint?.let {
                mNotFinishedFiles.add("${it.file?.path}")
            }
        }
    }

    /**
     * Fetches the same manifest as checkUpdate but reads only launcherVersion. NEED_UPDATE_MSG is
     * true only when that value exceeds the fixed threshold in the code; every other path replies
     * false.
     */
    private fun checkLauncherUpdate() {
        Log.i(TAG, "checkLauncherUpdate")
        val serverName = FileServers.reachableConnection
        val url = serverName.plus(UPDATE_JSON_PATH)
        mLastOperationStatus = Errno.NoError
        if (serverName.isEmpty()) {
            mLastOperationStatus = Errno.UpdateServerUnreachable
            Message.obtain(mInHandler, CHECK_LAUNCHER_UPDATE).also { msg ->
                msg.data.putBoolean(NEED_UPDATE_MSG, false)
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
            }
            return
        }

        mLastOperationStatus = Errno.NoError
        val getRequest = StringRequest(
            Request.Method.GET, url,
            Response.Listener { response ->
                val jsonObject = JSONObject(response)
                val version = jsonObject.getInt("launcherVersion")
                if (version > 60) {
                    Message.obtain(mInHandler, CHECK_LAUNCHER_UPDATE).also { msg ->
                        msg.data.putBoolean(NEED_UPDATE_MSG, true)
                        msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        msg.replyTo = mMessenger
                    }.run {
                        mActivityMessenger?.send(this)
                    }
                } else {
                    Message.obtain(mInHandler, CHECK_LAUNCHER_UPDATE).also { msg ->
                        msg.data.putBoolean(NEED_UPDATE_MSG, false)
                        msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                        msg.replyTo = mMessenger
                    }.run {
                        mActivityMessenger?.send(this)
                    }
                }
            },
            Response.ErrorListener {
                FileServers.currentServerIsUnreachable()
                mLastOperationStatus = Errno.UpdateServerUnreachable
                Message.obtain(mInHandler, CHECK_LAUNCHER_UPDATE).also { msg ->
                    msg.data.putBoolean(NEED_UPDATE_MSG, false)
                    msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                    msg.replyTo = mMessenger
                }.run {
                    mActivityMessenger?.send(this)
                }
            }
        )

        mVolleyQueue.value.add(getRequest)
    }

    /**
     * Downloads the launcher package into the app's external files dir through the system
     * DownloadManager. Completion is reported by onDownloadComplete, not by this method.
     */
    private fun startDownloadLauncherUpdate() {
        Log.i(TAG, "startDownloadLauncherUpdate")
        val file = File(getExternalFilesDir(null), "app-debug.apk")

        // An old copy is deleted so the new download is written to this same path.
        if (file.exists()) {
            file.delete()
        }

        val serverName = FileServers.reachableConnection
        mLastOperationStatus = Errno.NoError
        if (serverName.isEmpty()) {
            mLastOperationStatus = Errno.UpdateServerUnreachable
            Message.obtain(mInHandler, UPDATE_LAUNCHER).also { msg ->
                msg.data.putSerializable(ERRNO_MSG, mLastOperationStatus)
                msg.replyTo = mMessenger
            }.run {
                mActivityMessenger?.send(this)
            }
            return
        }

        // The receiver is registered before the enqueue, so a completion broadcast cannot come
        // before registration.
        registerReceiver(
            onDownloadComplete,
            IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
        )
        onDownloadComplete.isRegistered = true

        val request = DownloadManager.Request(
            Uri.parse(serverName.plus("mobile/launcher/app-debug.apk"))
        )
            .setTitle("SAMP Launcher update")
            .setDescription("Downloading")
            .setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE)
            .setDestinationUri(Uri.fromFile(file))
            .setAllowedOverMetered(true)
            .setAllowedOverRoaming(true)

        val manager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
        // The id is kept so onDownloadComplete can tell this download's broadcast apart from all
        // others.
        downloadID = manager.enqueue(request)
    }
}
