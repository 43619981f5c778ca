/*
 * Fragment page whose RecyclerView shows the host activity's server list through a
 * ServerListAdapter set to this page's position. newInstance keeps the position in the arguments,
 * and onCreate reads it back, also after the fragment is recreated.
 */
package com.dalmerex.launcher

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView

/**
 * One page of the server list: position 0 shows favorites, 1 to 3 one source each.
 */
class ServerListItemFragment : Fragment() {

    private var position = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            position = it.getInt(ARG_POSITION)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The layout's root must be a RecyclerView, or this cast throws.
        val view = inflater.inflate(R.layout.fragment_serverlistitem_list, container, false) as RecyclerView
        // The host must be MainActivity. The adapter receives the activity's serverList object and
        // this page's position.
        view.adapter = ServerListAdapter((activity as MainActivity).serverList, position)
        return view
    }

    companion object {
        private const val ARG_POSITION = "position"

        @JvmStatic
        fun newInstance(position: Int) =
            ServerListItemFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_POSITION, position)
                }
            }
    }
}
