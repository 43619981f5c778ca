/*
 * Robolectric tests of MainActivity's server screens, each starting from a fresh Host.start. open
 * builds the activity and waits for the server list. page selects an inner tab and returns that
 * tab's rows, and text, icon, names and click read or act on views. The last four tests build
 * SAMPServerInfo and ServerListAdapter objects directly to check filtering, stored favorites,
 * equality and round trips.
 */
package com.dalmerex.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInfo
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.os.Parcel
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.androidplot.xy.LineAndPointFormatter
import com.androidplot.xy.XYPlot
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.warkiz.widget.IndicatorSeekBar
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import java.io.File
import java.net.InetAddress
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ServerScreensTest {
    private lateinit var a: MainActivity
    /**
     * Read anew on each use, so tests see what the activity committed and can seed values before
     * opening it.
     */
    private val prefs get() = RuntimeEnvironment.getApplication().getSharedPreferences("myAppPreference", Context.MODE_PRIVATE)

    @Before fun setUp() = Host.start()

    /**
     * Runs main-looper tasks due within the next second of simulated time, so delayed posts and
     * fragment transactions finish before views are read.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    private fun open(mainPage: Int = 1) {
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // At least ten servers matches the rows the source pages show in
        // sourcePagesListTheirServers: 4 + 3 + 3.
        Host.idleUntil { a.serverList.size >= 10 }
        // mainPage picks the outer pager page; the tests pass 1 for the server lists and 2 for the
        // settings views.
        a.findViewById<ViewPagerWithoutSwipe>(R.id.main_pager_for_fragment).currentItem = mainPage
        idle()
    }
    private fun page(p: Int): List<View> {
        a.findViewById<TabLayout>(R.id.sliding_tabs).getTabAt(p)!!.select()
        idle()
        // The page's fragment is looked up by the tag "f" followed by its position.
        val rv = a.supportFragmentManager.findFragmentByTag("f$p")!!.view as RecyclerView
        // Only rows currently attached to the RecyclerView are returned.
        return (0 until rv.childCount).map { rv.getChildAt(it) }
    }
    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    /**
     * Icons are compared by the drawable resource id that Robolectric records when the drawable is
     * created.
     */
    private fun View.icon(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId
    private fun names(p: Int) = page(p).map { it.text(R.id.server) }
    private fun click(id: Int) { a.findViewById<View>(id).performClick(); idle() }

    @Test fun sourcePagesListTheirServers() {
        // Counts live Volley NetworkDispatcher threads, to measure how many open adds.
        val dispatchers = { Thread.getAllStackTraces().keys.count { it is com.android.volley.NetworkDispatcher && it.isAlive } }
        val before = dispatchers()
        open()
        assertEquals(4, dispatchers() - before) // one request queue's four threads for all lists
        assertEquals(listOf("Phoenix", "Tucson", "Prescott", "Mesa"), names(1))
        assertEquals(listOf("Diamond Ruby", "Diamond Sapphire", "Emerald"), names(2))
        assertEquals(listOf("Village Oak", "Village Pine", "Harbor"), names(3))
        val (phoenix, prescott) = page(1).let { it[0] to it[2] }
        assertEquals("120/1000", prescott.text(R.id.server_player_count))
        assertEquals(listOf(R.drawable.ic_cycle_red, R.drawable.ic_cycle_green), listOf(prescott, phoenix).map { it.icon(R.id.server_type) })
        assertEquals(listOf(R.drawable.ic_signal_green, R.drawable.ic_signal_red), page(2).take(2).map { it.icon(R.id.ping) })
    }

    /**
     * NATIVE graphics mode gives real text layout, so lineCount and view heights come from actual
     * measurement.
     */
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Test fun projectTabsShowIconAndNameOnOneLine() {
        open()
        val bar = a.findViewById<TabLayout>(R.id.sliding_tabs)
        for (i in 0 until bar.tabCount) {
            val tab = bar.getTabAt(i)!!.customView!!
            assertEquals(1, tab.findViewById<TextView>(R.id.text1).lineCount)
            assertTrue(tab.height <= bar.height)
        }
    }

    @Test fun searchFiltersCurrentPageByPrefixIgnoringCase() {
        open()
        page(1)
        // Typing "p" keeps names starting with p or P; clearing the text brings back all four
        // rows.
        a.findViewById<EditText>(R.id.search_text).setText("p")
        assertEquals(listOf("Phoenix", "Prescott"), names(1))
        a.findViewById<EditText>(R.id.search_text).setText("")
        assertEquals(4, names(1).size)
    }

    @Test fun favoriteIsSavedListedAndKeptAfterRestart() {
        open()
        // Row 1 opens the server info panel, where favorite marks the server and close returns.
        // Exactly one entry must then be stored under "servers".
        page(1)[1].performClick(); idle()
        click(R.id.favorite)
        click(R.id.close)
        assertEquals(1, prefs.getStringSet("servers", null)!!.size)
        page(2)
        // favorite_button jumps the inner pager to page 0, the favorites page.
        click(R.id.favorite_button)
        assertEquals(0, a.findViewById<ViewPager2>(R.id.viewpager).currentItem)
        assertEquals(listOf("Tucson"), names(0))
        // A new activity must rebuild the favorite from preferences and show its current player
        // count.
        open()
        assertEquals(listOf("Tucson 640/1000"), page(0).map { it.text(R.id.server) + " " + it.text(R.id.server_player_count) })
    }

    @Test fun rowOpensServerInfoWithPlotAndCloses() {
        open()
        page(3)[0].performClick(); idle()
        val v = a.supportFragmentManager.findFragmentById(R.id.main_layout)!!.requireView()
        assertEquals(listOf("Village Oak", "88", "300", "VILLAGE\nROLE PLAY"),
            listOf(R.id.server, R.id.players, R.id.players_max, R.id.server_project).map { v.text(it) })
        val plot = v.findViewById<XYPlot>(R.id.plot)
        val series = plot.registry.seriesList[0]
        assertEquals(listOf(24, 126, 119), listOf(series.size(), series.getY(0), series.getY(23)).map { it.toInt() })
        assertNotNull(plot.getRenderer(LauncherLineAndPointRenderer::class.java))
        val format = plot.registry.seriesAndFormatterList[0].formatter as LineAndPointFormatter
        assertEquals(listOf(255, 255), listOf(format.linePaint, format.vertexPaint).map { Color.alpha(it.color) })
        click(R.id.close)
        assertNull(a.supportFragmentManager.findFragmentById(R.id.main_layout))
    }

    @Test fun connectAsksUpdateWithoutGameAndLaunchesInstalledGame() {
        open()
        page(2)[2].performClick()
        // connect is clicked on every poll until a dialog appears.
        Host.idleUntil { click(R.id.connect); ShadowDialog.getLatestDialog() != null }
        // With no game package installed, connect asks for the game update.
        assertEquals(a.getString(R.string.game_update),
            ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString())
        ShadowDialog.getLatestDialog().dismiss()
        click(R.id.close)

        val game = ComponentName("com.rockstargames.gtasa", "com.rockstargames.gtasa.Main")
        // Installing the game package with a launcher activity lets the app find it and start it.
        shadowOf(a.packageManager).run {
            installPackage(PackageInfo().apply { packageName = game.packageName; longVersionCode = 311 })
            addActivityIfNotPresent(game)
            addIntentFilterForActivity(game, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) })
        }
        // These stored settings must come out in the launcher section of settings.json below.
        prefs.edit().putString("nickname", "Tester").putInt("fps", 45).putInt("chat_strings", 15).commit()
        page(2)[2].performClick()
        val file = File(Environment.getExternalStorageDirectory(), "Android/data/com.rockstargames.gtasa/files/SAMP/settings.json")
        // Polls until connect has written settings.json into the game's external files folder.
        Host.idleUntil { click(R.id.connect); file.exists() }
        val json = JSONObject(file.readText())
        assertEquals("{\"id\":2,\"serverid\":3}", json.getJSONObject("client").getJSONObject("server").toString())
        assertEquals("{\"nickname\":\"Tester\",\"fpslimit\":45,\"chatStrings\":15}", json.getJSONObject("launcher").toString())
        // After writing the file, the app starts the game's launcher activity.
        assertEquals(game, shadowOf(a).nextStartedActivity.component)
    }

    @Test fun settingsApplyIsShownOnNextOpen() {
        // Page 2 of the outer pager holds the settings views. apply must store the values so that
        // a new activity shows them.
        open(2)
        a.findViewById<EditText>(R.id.nickname).setText("Tester")
        a.findViewById<Spinner>(R.id.chat_len).setSelection(2)
        a.findViewById<IndicatorSeekBar>(R.id.seek_bar_fps).progress = 45
        click(R.id.apply)
        open(2)
        assertEquals("Tester", a.findViewById<EditText>(R.id.nickname).text.toString())
        assertEquals(2, a.findViewById<Spinner>(R.id.chat_len).selectedItemPosition)
        assertEquals(45, a.findViewById<IndicatorSeekBar>(R.id.seek_bar_fps).progress)
    }

    /**
     * Builds server n at 10.0.0.n with n players of 100, a password when n is even, and plot
     * points equal to index times n. For n = 3 that gives no password, 3/100, and points 0, 3, 6
     * and on.
     */
    private fun info(name: String, n: Int, src: SAMPServerInfo.Source, port: Int = 7777, fav: Boolean = false) =
        SAMPServerInfo(n, name, InetAddress.getByName("10.0.0.$n"), port, n % 2 == 0, n, 100, Array(24) { it * n }, src)
            .apply { favorite = fav }

    @Test fun adapterPagesKeepFavoritesOrSourceAndNamePrefix() {
        val list = arrayListOf(info("Alpha", 1, SAMPServerInfo.Source.ARIZONA, fav = true), info("beta", 2, SAMPServerInfo.Source.ARIZONA),
            info("alpine", 3, SAMPServerInfo.Source.DIAMOND), info("Gamma", 4, SAMPServerInfo.Source.VILLAGE, fav = true))
        // Returns item counts for adapter positions 0 to 4 under a filter; position 4 matches
        // nothing.
        fun counts(f: String) = (0..4).map { ServerListAdapter(list, it).apply { filter = f }.itemCount }
        // Unfiltered, position 0 counts the two favorites, Alpha and Gamma. Positions 1 to 3 then
        // count 2, 1 and 1, one position per source in declaration order.
        assertEquals(listOf(2, 2, 1, 1, 0), counts(""))
        // "AL" keeps Alpha and alpine regardless of case: Alpha on the favorites page and the
        // first source page, alpine on the second source page.
        assertEquals(listOf(1, 1, 1, 0, 0), counts("AL"))
    }

    /**
     * One unreadable entry makes MainActivity remove the whole stored "servers" set at start, the
     * good entry included.
     */
    @Test fun badStoredFavoriteClearsTheStoredSet() {
        val good = Gson().toJson(info("Alpha", 1, SAMPServerInfo.Source.ARIZONA, fav = true))
        prefs.edit().putStringSet("servers", setOf(good, "garbage")).commit()
        a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        assertFalse(prefs.contains("servers"))
    }

    @Test fun serverInfoEqualityUpdateAndRoundTrips() {
        val s = info("Alpha", 6, SAMPServerInfo.Source.DIAMOND, fav = true)
        val same = info("Other", 6, SAMPServerInfo.Source.VILLAGE)
        // Equal address and port make these two equal, with equal hashes, despite different names,
        // sources and favorite.
        assertEquals(listOf(s, s.hashCode()), listOf(same, same.hashCode()))
        assertNotEquals(s, info("Alpha", 6, SAMPServerInfo.Source.DIAMOND, port = 7778))
        assertNotEquals(s, info("Alpha", 7, SAMPServerInfo.Source.DIAMOND))
        fun fields(x: SAMPServerInfo) = listOf(x.id, x.serverName, x.address, x.port, x.hasPassword, x.currentPlayerCount,
            x.maxPlayerCount, x.plotPoints.toList(), x.source, x.favorite)
        // Both the Gson JSON and the Parcel must bring back every field, favorite included.
        // setDataPosition(0) rewinds the parcel before it is read.
        val gson = Gson().fromJson(Gson().toJson(s), SAMPServerInfo::class.java)
        val parcel = Parcel.obtain().apply { s.writeToParcel(this, 0); setDataPosition(0) }
        assertEquals(listOf(fields(s), fields(s)), listOf(fields(gson), fields(SAMPServerInfo.CREATOR.createFromParcel(parcel))))
        s.updateServerInfo(same)
        // After updateServerInfo every field equals same's except favorite, which stays true.
        assertEquals(fields(same).dropLast(1) + true, fields(s))
    }
}
