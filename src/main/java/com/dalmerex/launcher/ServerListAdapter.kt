/*
 * Shows one page of the server list as rows with a lock-state icon, a signal icon, the name and a
 * players/max count. Each instance holds the shared server list and a page index, and both
 * onBindViewHolder and getItemCount rebuild the same filtered sublist from that index and the
 * current filter prefix. Page 0 keeps favorites, pages 1 to 3 keep one source each, and any other
 * index yields nothing. A new filter value only shows after the caller notifies the adapter.
 * Tapping a row opens a ServerInfoFragment for that server in the hosting MainActivity.
 */
package com.dalmerex.launcher

import android.os.Build
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.Fade
import java.net.InetAddress

class ServerListAdapter(
    private val serverList: ArrayList<SAMPServerInfo>,
    private val pagePosition: Int
) : RecyclerView.Adapter<ServerListAdapter.ViewHolder>() {
    private val ARG_SERVER = "server"
    /**
     * Maps each bound adapter position to the address and port shown there; an entry is
     * overwritten on rebind and is never removed here.
     */
    private val holderPosition = HashMap<Int, Pair<InetAddress, Int>>()
    /**
     * Matched case-insensitively against the start of each serverName.
     */
    var filter: String = ""

    inner class ViewHolder(mView: View) : RecyclerView.ViewHolder(mView)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.fragment_serverlistitem, parent, false)
        return ViewHolder(view)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        // The sublist is rebuilt on every bind, so position is valid only while serverList and
        // filter still match the count last reported by getItemCount; otherwise itemList[position]
        // can throw.
        val itemList: List<SAMPServerInfo> = if (pagePosition == 0)
            serverList.filter { it.favorite && it.serverName.startsWith(filter, true) }
        else
            when (pagePosition) {
                1 -> serverList.filter { it.source == SAMPServerInfo.Source.ARIZONA && it.serverName.startsWith(filter, true) }
                2 -> serverList.filter { it.source == SAMPServerInfo.Source.DIAMOND && it.serverName.startsWith(filter, true) }
                3 -> serverList.filter { it.source == SAMPServerInfo.Source.VILLAGE && it.serverName.startsWith(filter, true) }
                else -> ArrayList()
            }
        val image = holder.itemView.findViewById<AppCompatImageView>(R.id.server_type)
        // A password-protected server gets the red icon, an open one the green icon.
        image.setImageResource(if (itemList[position].hasPassword) R.drawable.ic_cycle_red else R.drawable.ic_cycle_green)
        val pingImage = holder.itemView.findViewById<ImageView>(R.id.ping)
        // Any nonzero player count shows the green signal; exactly zero shows red.
        pingImage.setImageResource(if (itemList[position].currentPlayerCount != 0) R.drawable.ic_signal_green else R.drawable.ic_signal_red)
        val serverName = holder.itemView.findViewById<TextView>(R.id.server)
        serverName.text = itemList[position].serverName
        val serverPlayerCount = holder.itemView.findViewById<TextView>(R.id.server_player_count)
        // For example, 57 of 1000 players renders as "57/1000".
        serverPlayerCount.text = String.format(
            "%d/%d",
            itemList[position].currentPlayerCount,
            itemList[position].maxPlayerCount
        )
        holderPosition[position] = Pair(itemList[position].address, itemList[position].port)
        // The listener captures this bind's itemList and position, so a tap opens the server shown
        // when the row was last bound.
        holder.itemView.setOnClickListener {
            val fragment = ServerInfoFragment.newInstance(itemList[position])
            // The fade is set only on API 21 and above.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                fragment.enterTransition = Fade()
            }
            (holder.itemView.context as MainActivity).supportFragmentManager
                .beginTransaction()
                .replace(R.id.main_layout, fragment)
                .addToBackStack(null)
                .commit()
        }
    }

    /**
     * Must use the same predicates as onBindViewHolder, or bind positions and the reported count
     * disagree.
     */
    override fun getItemCount(): Int {
        return if (pagePosition == 0)
            serverList.filter { it.favorite && it.serverName.startsWith(filter, true) }.size
        else
            when (pagePosition) {
                1 -> serverList.filter { it.source == SAMPServerInfo.Source.ARIZONA && it.serverName.startsWith(filter, true) }.size
                2 -> serverList.filter { it.source == SAMPServerInfo.Source.DIAMOND && it.serverName.startsWith(filter, true) }.size
                3 -> serverList.filter { it.source == SAMPServerInfo.Source.VILLAGE && it.serverName.startsWith(filter, true) }.size
                else -> 0
            }
    }
}
