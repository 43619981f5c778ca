/*
 * Volley listener for the update-check reply. It parses the JSON into fields of the UpdateService,
 * scans local files in a coroutine, and reports the outcome to the bound activity as a
 * CHECK_UPDATE message. A parse failure replies at once with status false. Success replies with
 * status true and three existence flags, but only after the scan. Both paths call
 * stopForegroundService after the reply is sent.
 */
package com.dalmerex.launcher

import android.os.Message
import android.util.Log

import com.android.volley.Response

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import org.json.JSONException
import org.json.JSONObject

class CheckUpdateListener(private val service: UpdateService) : Response.Listener<String> {
    companion object {
        private val TAG: String = CheckUpdateListener::class.java.canonicalName
    }

    override fun onResponse(response: String) {
        Log.i(TAG, "onResponse")
        try {
            // All four keys must be present with the right types. Any gap throws JSONException and
            // takes the failure path, possibly after earlier fields were already set.
            val jsonObject = JSONObject(response)
            service.mUpdateVersionCode = jsonObject.getLong("gameVersionCode")
            service.mSampObbInfo = jsonObject.getJSONArray("sampObb")
            service.mDataInfo = jsonObject.getJSONArray("data")
            service.mObbInfo = jsonObject.getJSONArray("obb")
        } catch (e: JSONException) {
            Log.e(TAG, e.toString())
            service.setUpdateStatus(UpdateService.UpdateStatus.Undefined)
            reply { data.putBoolean("status", false) }
            service.stopForegroundService()
            return
        }

        // The file scan runs off the main thread
        GlobalScope.launch {
            service.setUpdateStatus(UpdateService.UpdateStatus.CheckFiles)
            // Uses the three arrays stored just above. The returned Pair is split into a file list
            // and a total size, and both are kept on the service.
            val (files, size) = service.checkGameDataUpdate(service.mSampObbInfo, service.mDataInfo, service.mObbInfo)
            service.mUpdateFiles = files.toMutableList()
            service.mUpdateFilesNeedSize = size
            service.setUpdateStatus(UpdateService.UpdateStatus.Undefined)
            reply {
                data.putBoolean("status", true)
                data.putBoolean("isGamePackageExists", service.isGamePackageExists())
                data.putBoolean("isGameUpdateExists", service.isGameUpdateExists())
                data.putBoolean("isGameDataUpdateExists", service.isGameDataUpdateExists())
            }
            service.stopForegroundService()
        }
    }

    /**
     * Builds a CHECK_UPDATE message and lets fill add its fields, then always adds
     * mLastOperationStatus under ERRNO_MSG. Nothing is sent while mActivityMessenger is null.
     */
    private fun reply(fill: Message.() -> Unit) {
        Message.obtain(null, UpdateService.CHECK_UPDATE).apply {
            fill()
            data.putSerializable(UpdateService.ERRNO_MSG, service.mLastOperationStatus)
            replyTo = service.mMessenger
        }.run {
            service.mActivityMessenger?.send(this)
            Log.i(TAG, "Send message check update $this")
        }
    }
}
