/*
 * Hosts a four-page ViewPager2 of server lists with a matching tab strip, a search box and a
 * favorites button. Each page is a ServerListItemFragment created from its position, and tab
 * titles and icons follow the index scheme the list adapter filters by: 0 for favorites, then the
 * three sources. Typing in the search box finds the visible page's fragment by its ViewPager2 tag,
 * writes the text into that page's ServerListAdapter filter and refreshes it. Leaving a tab clears
 * the search box, and the favorites button jumps to tab 0.
 */
package com.dalmerex.launcher

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.adapter.FragmentStateAdapter
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayoutMediator

class ServersFragment : Fragment() {
    private var listener: OnFragmentInteractionListener? = null
    /**
     * Created in onCreateView; reading it earlier throws because it is lateinit.
     */
    lateinit var pagerAdapter: PagerAdapter
    private val PREFERENCE_FILE_KEY = "myAppPreference"
    private val KEY_SERVERS = "servers"
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        val view = inflater.inflate(R.layout.fragment_servers, container, false)
        // The count of 4 must match the adapter's page indexes 0 to 3; a higher count would add
        // pages that show no rows. The adapter is built on the activity, so page fragments live in
        // the activity's fragment manager, which is where onTextChanged looks them up.
        pagerAdapter = PagerAdapter(requireActivity(), 4)
        view.findViewById<ViewPager2>(R.id.viewpager).adapter = pagerAdapter
        // The lambda runs once per tab when attach() is called, giving each tab the custom layout
        // and then filling its text1 and icon views.
        TabLayoutMediator(
            view.findViewById(R.id.sliding_tabs),
            view.findViewById(R.id.viewpager)
        ) { tab, pos ->
            tab.setCustomView(R.layout.project_tab_item_layout)
            val view = tab.customView
            if (view != null) view.findViewById<TextView>(R.id.text1)?.text = when (pos) {
                // Position 0 gets a fixed escaped label and positions 1 to 3 the source names; any
                // other position falls back to a string resource and the first source's icon.
                0 -> "\u0418\u0437\u0431\u0440\u0430\u043d\u043d\u043e\u0435"
                1 -> "Arizona"
                2 -> "Diamond"
                3 -> "Village"
                else -> this@ServersFragment.resources.getString(R.string.unknown)
            }
            if (view != null) view.findViewById<ImageView>(R.id.icon)?.setImageResource(
                when (pos) {
                    0 -> R.drawable.ic_favorite_icon
                    1 -> R.drawable.icon_az
                    2 -> R.drawable.icon_diamond
                    3 -> R.drawable.icon_village
                    else -> R.drawable.icon_az
                }
            )
        }.attach()
        // Add horizontal spacing between the tabs once they are laid out
        view.findViewById<TabLayout>(R.id.sliding_tabs).post {
            // getChildAt(0) is the TabLayout's inner strip, which holds one view per tab. Margins
            // of 10 pixels on each side leave 20 pixels between neighbouring tabs.
            if (view.findViewById<TabLayout>(R.id.sliding_tabs) != null) {
                val tabs =
                    view.findViewById<TabLayout>(R.id.sliding_tabs).getChildAt(0) as ViewGroup
                for (i in 0 until view.findViewById<TabLayout>(R.id.sliding_tabs).tabCount) {
                    val tab = tabs.getChildAt(i)
                    val layoutParams = tab.layoutParams as ViewGroup.MarginLayoutParams
                    layoutParams.setMargins(10, 0, 10, 0)
                    tab.requestLayout()
                }
            }
        }
        view.findViewById<TabLayout>(R.id.sliding_tabs)
            .addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
                override fun onTabSelected(tab: TabLayout.Tab?) {

                }

                override fun onTabUnselected(tab: TabLayout.Tab?) {
                    // Clearing the box goes through the TextWatcher below, which pushes the
                    // now-empty text into the filter of whichever page its lookup finds.
                    view.findViewById<EditText>(R.id.search_text).text.clear()
                }

                override fun onTabReselected(tab: TabLayout.Tab?) {

                }
            })
        // Selecting tab 0 also moves the pager there, because the mediator links the two.
        view.findViewById<ImageButton>(R.id.favorite_button).setOnClickListener {
            view.findViewById<TabLayout>(R.id.sliding_tabs).getTabAt(0)?.select()
        }
        view.findViewById<EditText>(R.id.search_text)
            .addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

                }

                // If the page fragment or its view does not exist yet, the nullable chain stops
                // and that page keeps its old filter. The casts assume the page's root view is a
                // RecyclerView whose adapter is a ServerListAdapter.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    // ViewPager2 tags its page fragments as "f" + position
                    val currentFragment =
                        activity?.supportFragmentManager?.findFragmentByTag("f${view.findViewById<TabLayout>(R.id.sliding_tabs).selectedTabPosition}") as ServerListItemFragment?
                    val recyclerView =
                        currentFragment?.view as RecyclerView?
                    val adapter = recyclerView?.adapter as ServerListAdapter?
                    adapter?.filter = s.toString()
                    // A full refresh is needed because the adapter recomputes both its count and
                    // its rows from the filter.
                    adapter?.notifyDataSetChanged()
                }

                override fun afterTextChanged(s: Editable?) {

                }
            })
        return view
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Does nothing while listener is null.
     */
    fun onButtonPressed(uri: Uri) {
        listener?.onFragmentInteraction(uri)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
    }

    override fun onDetach() {
        super.onDetach()
        // Drops the host reference so the detached fragment no longer calls into it.
        listener = null
    }

    interface OnFragmentInteractionListener {
        fun onFragmentInteraction(uri: Uri)
    }

    /**
     * Builds the fragment with an empty arguments bundle.
     */
    companion object {
        @JvmStatic
        fun newInstance(): ServersFragment {
            val fragment = ServersFragment()
            val args = Bundle()
            fragment.arguments = args

            return fragment
        }
    }

    /**
     * Creates pages on demand, passing each page's position to ServerListItemFragment.newInstance
     * so the page knows which subset to show.
     */
    inner class PagerAdapter(fa: FragmentActivity, private val pageCount: Int) :
        FragmentStateAdapter(fa) {
        override fun getItemCount() = pageCount
        override fun createFragment(position: Int): Fragment {
            return ServerListItemFragment.newInstance(position)
        }
    }

}
