/*
 * Hosts a three-page tabbed screen and owns serverList, which the server-list fragments render. In
 * onCreate, favorites stored as JSON strings in shared preferences are merged into serverList
 * first. Then one request per source fetches a JSON server array, and each entry is merged into
 * the list by equality: it either updates an existing record or is appended. After each change,
 * every ServerListItemFragment with a RecyclerView has its adapter redrawn. Favorites are written
 * back through saveFavoriteServers, and the Volley queue is stopped in onDestroy.
 */
package com.dalmerex.launcher

import android.content.Context
import android.content.SharedPreferences
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.Window
import android.widget.ImageView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

import java.net.InetAddress

import kotlin.random.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity(),
    InformationPageFragment.OnFragmentInteractionListener,
    SAMPServerListUpdateTask.OnServerListUpdateListener {

    val TAG = MainActivity::class.java.toString()
    private var updateTask: SAMPServerListUpdateTask? = null
    /**
     * Lookups use equality (==, contains, indexOf), so whether a fetched entry and a saved
     * favorite count as the same server depends on SAMPServerInfo's equals.
     */
    var serverList = ArrayList<SAMPServerInfo>()
    /**
     * Built lazily on first access; onCreate always reaches it through getServerList, so onDestroy
     * stops that same queue.
     */
    private val queue by lazy { Volley.newRequestQueue(this) }

    private val PREFERENCE_FILE_KEY = "myAppPreference"
    private val KEY_SERVERS = "servers"

    private val ARIZONA_MODE_NAME = "Arizona-rp Russian"
    private val VILLAGE_MODE_NAME = "Bone Country RP"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        supportActionBar?.hide()
        setContentView(R.layout.activity_main)
        // Favorites go in before any fetch is queued, so a fetched server equal to a saved one is
        // updated in place through updateServerInfo rather than added a second time.
        loadFavoriteServers()

        // Fetch servers from JSON endpoints
        getServerList(PingServers.arizona, 0, SAMPServerInfo.Source.ARIZONA)
        getServerList(PingServers.diamond, 0, SAMPServerInfo.Source.DIAMOND)
        getServerList(PingServers.village, 0, SAMPServerInfo.Source.VILLAGE)

        // Consume all touches so pages cannot be swiped
        findViewById<ViewPagerWithoutSwipe>(R.id.main_pager_for_fragment).setOnTouchListener { _, _ -> true }

        // With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed; the other
        // pages stay at STARTED.
        findViewById<ViewPagerWithoutSwipe>(R.id.main_pager_for_fragment).adapter = MainActivityFragmentPagerAdapter(supportFragmentManager, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT)

        // setupWithViewPager creates one tab per adapter page, so with PAGE_COUNT 3 the loop below
        // runs for indices 0, 1 and 2.
        findViewById<TabLayout>(R.id.main_tabs).setupWithViewPager(findViewById<ViewPagerWithoutSwipe>(R.id.main_pager_for_fragment))
        for (i in 0 until findViewById<TabLayout>(R.id.main_tabs).tabCount) {
            val tab = findViewById<TabLayout>(R.id.main_tabs).getTabAt(i)
            val tabItem = LayoutInflater.from(this).inflate(R.layout.main_tab_item_layout, findViewById<TabLayout>(R.id.main_tabs), false)
            // The index order matches the adapter's pages: 0 information, 1 server list, and any
            // other index gets the settings icon.
            tabItem.findViewById<ImageView>(R.id.tabIcon).setImageResource(when (i) {
                0 -> {
                    R.drawable.ic_info
                }
                1 -> {
                    R.drawable.ic_list
                }
                else -> {
                    R.drawable.ic_settings
                }
            })
            // Only tab 0, the page shown at start, is tinted at first; the other icons keep their
            // drawable colour until they are selected and then unselected.
            if (i == 0) {
                val accentColor = ContextCompat.getColor(this@MainActivity, R.color.colorAccent)
                tabItem.findViewById<ImageView>(R.id.tabIcon).setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
            }
            tab?.customView = tabItem
        }
        // This drops the listener that setupWithViewPager added, so the subclass below is the only
        // one reacting to selection; its super calls still switch the pager page.
        findViewById<TabLayout>(R.id.main_tabs).clearOnTabSelectedListeners()
        findViewById<TabLayout>(R.id.main_tabs).addOnTabSelectedListener(object : TabLayout.ViewPagerOnTabSelectedListener(
            findViewById<ViewPagerWithoutSwipe>(R.id.main_pager_for_fragment)
        ) {
            override fun onTabSelected(tab: TabLayout.Tab) {
                super.onTabSelected(tab)
                val accentColor = ContextCompat.getColor(this@MainActivity, R.color.colorAccent)
                tab.customView?.findViewById<ImageView>(R.id.tabIcon)?.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
                super.onTabUnselected(tab)
                val disabledColor = ContextCompat.getColor(this@MainActivity, R.color.colorTextDisabled)
                tab?.customView?.findViewById<ImageView>(R.id.tabIcon)?.setColorFilter(disabledColor, PorterDuff.Mode.SRC_IN)
            }
        })
    }

    override fun onDestroy() {
        queue.stop()
        super.onDestroy()
    }

    /**
     * Method to load favorite servers from preferences and add them to serverList.
     *
     */
    private fun loadFavoriteServers() {
        //Retrieve favorite server set
        val preferences: SharedPreferences? = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        // This is null when nothing has ever been saved, and then loading is skipped entirely.
        val serverSet = preferences?.getStringSet(KEY_SERVERS, null)
        //Check if set exists
        if (serverSet != null) {
            //Iterate through set of favorites..
            for (s in serverSet) {
                //..create SAMPServerInfo objects from set entries..
                var savedServer: SAMPServerInfo
                // A single malformed entry clears the whole favorites key and stops the loop, but
                // entries already merged stay in serverList.
                try {
                    savedServer = Gson().fromJson(s, SAMPServerInfo::class.java)
                } catch (exception: JsonSyntaxException) {
                    removeFavoriteServersFromPreferences()
                    return
                }
                //..check if server record already exists in serverList
                val currentServer = serverList.find { it == savedServer }
                if (currentServer == null) {
                    //..if server does not exist, set player cound and than add a new server object to list.
                    savedServer.currentPlayerCount = 0
                    serverList.add(savedServer)
                } else {
                    //..if server exists already set its favorite value true.
                    currentServer.favorite = true
                }
            }
        }
    }

    /**
     * Method to save favorite servers to preferences.
     *
     */
    fun saveFavoriteServers() {
        //Refresh rendered server lists..
        supportFragmentManager.fragments.forEach {
            if (it is ServerListItemFragment) {
                val recyclerView = it.view?.findViewById<View>(R.id.list) as RecyclerView
                if (recyclerView.adapter != null) {
                    //..and e.g. being sorted.
                    recyclerView.adapter?.notifyDataSetChanged()
                }
            }
        }

        //Check if ShaPref is loaded
        val sharedPref: SharedPreferences? = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()

        //Collect favorite servers
        val favoriteSet = serverList.filter { it.favorite }
        //Convert favorite servers to string entries for the set
        val serverSet = LinkedHashSet<String>()
        favoriteSet.forEach {
            val favoriteServerJson = Gson().toJson(it)
            serverSet.add(favoriteServerJson)
        }
        //Clear ShaPref entry
        editor?.remove(KEY_SERVERS)
        //Add all favorite servers from list to ShaPref, however weirdly it is needed to do that as a set...
        editor?.putStringSet(KEY_SERVERS, serverSet)
        //..and finally apply changes.
        editor?.apply()
    }

    /**
     * Delete all server from favorites in preferences
     *
     */
    private fun removeFavoriteServersFromPreferences() {
        //Check if ShaPref is loaded
        val sharedPref: SharedPreferences? = getSharedPreferences(PREFERENCE_FILE_KEY, Context.MODE_PRIVATE)
        val editor = sharedPref?.edit()
        //Clear ShaPref entry
        editor?.remove(KEY_SERVERS)
        //Apply changes.
        editor?.apply()
    }

    /**
     * This is a no-op; the information page's callback has no effect on this activity.
     */
    override fun onFragmentInteraction(uri: Uri) {}

    /**
     * ip and port are unused: every server list fragment redraws in full instead of only the
     * changed item.
     */
    override fun onServerListItemUpdate(ip: InetAddress, port: Int) {
        supportFragmentManager.fragments.forEach {
            if (it is ServerListItemFragment) {
                val recyclerView = it.view?.findViewById<View>(R.id.list) as RecyclerView
                //Call notifyDataSetChanged to update the list
                recyclerView.adapter?.notifyDataSetChanged()
            }
        }
    }

    override fun onServerListUpdate() {
        supportFragmentManager.fragments.forEach {
            if (it is ServerListItemFragment) {
                // The nullable cast here skips a fragment whose view has not been created yet.
                val recyclerView = it.view?.findViewById<View>(R.id.list) as RecyclerView?
                //Call notifyDataSetChanged to update the list
                recyclerView?.adapter?.notifyDataSetChanged()
            }
        }
    }

    /**
     * A pager adapter for library pager fragment
     **/
    inner class MainActivityFragmentPagerAdapter(fm: FragmentManager, behavior: Int) : FragmentPagerAdapter(fm, behavior) {

        /**
         * These indices fix page order, and the tab icons chosen in onCreate rely on that same
         * order.
         */
        private val PAGE_COUNT = 3
        private var INFORMATION_PAGE = 0
        private val SERVER_PAGE = 1
        private val SETTING_PAGE = 2

        override fun getItem(position: Int): Fragment {
            return when (position) {
                INFORMATION_PAGE -> {
                    InformationPageFragment.newInstance()
                }
                SERVER_PAGE -> {
                    ServersFragment.newInstance()
                }
                SETTING_PAGE -> {
                    SettingsPageFragment.newInstance()
                }
                else -> {
                    // This branch cannot be reached while getCount returns 3, because positions
                    // run only from 0 to 2.
                    InformationPageFragment.newInstance()
                }
            }
        }

        /**
         * The titles become the tabs' text through setupWithViewPager, although each tab's custom
         * view shows only its icon.
         */
        override fun getPageTitle(position: Int): CharSequence {
            return when (position) {
                INFORMATION_PAGE -> {
                    this@MainActivity.resources.getString(R.string.information)
                }
                SERVER_PAGE -> {
                    this@MainActivity.resources.getString(R.string.server_list)
                }
                SETTING_PAGE -> {
                    this@MainActivity.resources.getString(R.string.settings)
                }
                else -> {
                    this@MainActivity.resources.getString(R.string.unknown)
                }
            }
        }

        override fun getCount(): Int {
            return PAGE_COUNT
        }
    }

    /**
     * Fetches urlArray[index]. On a network error or a JSON failure it calls itself with index + 1
     * until the last URL has been tried, so with one-URL arrays a failure just ends. The caller
     * must pass an index inside the array.
     */
    private fun getServerList(urlArray: Array<String>, index: Int, jsonSource: SAMPServerInfo.Source) {
        // Volley's default queue delivers responses on the main thread, so serverList and the
        // adapters are only touched there.
        val stringRequest = StringRequest(Request.Method.GET, urlArray[index], Response.Listener<String> { response ->
            try {
                val json = JSONObject(response)
                // The response must be an object whose "query" array holds one object per server;
                // if the key is missing, it throws into the fallback below.
                val queryArray: JSONArray = json.getJSONArray("query")
                (0 until queryArray.length()).forEach { objectCounter ->
                    val jsonPos = queryArray.getJSONObject(objectCounter)
                    val tmpServer = SAMPServerInfo(
                        number = jsonPos.getInt("number"),
                        serverName = jsonPos.getString("name"),
                        ip = InetAddress.getByName(jsonPos.getString("ip")),
                        port = jsonPos.getInt("port"),
                        password = jsonPos.getBoolean("password"),
                        currentPlayerCount = jsonPos.getInt("online"),
                        maxPlayerCount = jsonPos.getInt("maxplayers"),
                        plotPointsInt = try {
                            // This reads "online" from the first 24 plotPoints entries. A missing
                            // array, fewer than 24 entries or a missing field throws, and then all
                            // 24 slots are filled with random values from 700 to 999 instead.
                            Array(24) { iteration -> jsonPos.getJSONArray("plotPoints").getJSONObject(iteration).getInt("online") }
                        } catch (e: JSONException) {
                            Array(24) { Random.Default.nextInt(700, 1000) }
                        },
                        source = jsonSource
                    )

                    // Merging by equality keeps one record per server across sources and repeated
                    // fetches; indexOf finds the same element that contains matched.
                    if (serverList.contains(tmpServer)) {
                        val serverToUpdate = serverList[serverList.indexOf(tmpServer)]
                        serverToUpdate.updateServerInfo(tmpServer)
                    } else {
                        serverList.add(tmpServer)
                    }


                }
                // The adapters are refreshed once per response, after the whole array has been
                // merged, not once per entry.
                supportFragmentManager.fragments.forEach {
                    if (it is ServerListItemFragment) {
                        val recyclerView: RecyclerView? = it.view?.findViewById(R.id.list)
                        recyclerView?.adapter?.notifyDataSetChanged()
                    }
                }
            } catch (exception: JSONException) {
                // Entries merged before the failing one stay in serverList, and the next URL's
                // results will then update or extend them.
                exception.printStackTrace()
                if (index < urlArray.size - 1)
                    getServerList(urlArray, index + 1, jsonSource)
            }
        }, Response.ErrorListener { exception ->
            if (index < urlArray.size - 1)
                getServerList(urlArray, index + 1, jsonSource)
        })

        queue.add(stringRequest)
    }
}
