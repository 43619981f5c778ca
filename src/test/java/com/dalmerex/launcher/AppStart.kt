/*
 * Starts the app the way a launch would and prints what the user sees first, asserting nothing.
 * After Host.start, SplashActivity is built and the main looper runs until it starts another
 * activity or shows a dialog. For a dialog, the test prints its message and visible buttons. For a
 * started activity, it prints the activity with its "mode" extra. For MainActivity it also prints
 * the tabs and, after selecting tab 1, every server once each Source has one.
 */
package com.dalmerex.launcher

import android.content.DialogInterface
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.tabs.TabLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app's start: Android (here Robolectric) launches SplashActivity; prints what the screen then shows. */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @Test
    fun start() {
        Host.start()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        var next: android.content.Intent? = null
        // Waits up to 60 seconds; idleUntil throws if neither happens by then.
        Host.idleUntil(60000) {
            next = shadowOf(splash).nextStartedActivity
            next != null || ShadowDialog.getLatestDialog()?.isShowing == true
        }
        val intent = next
        if (intent == null) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            println("Dialog: " + dialog.findViewById<TextView>(android.R.id.message)?.text)
            for (button in listOf(DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE)) {
                // Visibility 0 is View.VISIBLE, so hidden buttons are skipped.
                dialog.getButton(button)?.takeIf { it.visibility == 0 }?.let { println("  [${it.text}]") }
            }
            return
        }
        println("Opened: ${intent.component?.shortClassName} ${intent.extras?.getString("mode") ?: ""}")
        if (intent.component?.className != MainActivity::class.java.name) return
        // MainActivity is created with the same intent the splash screen started, extras included.
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val tabs = main.findViewById<TabLayout>(R.id.main_tabs)
        (0 until tabs.tabCount).forEach { println("  Tab: ${tabs.getTabAt(it)?.text}") }
        tabs.getTabAt(1)?.select()
        Host.idleUntil { SAMPServerInfo.Source.values().all { source -> main.serverList.any { it.source == source } } }
        for (server in main.serverList) {
            println("  ${server.source} ${server.serverName} ${server.currentPlayerCount}/${server.maxPlayerCount}")
        }
    }
}
