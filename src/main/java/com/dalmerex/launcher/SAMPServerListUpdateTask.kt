/*
 * Holds only a listener interface, with one callback for a single server's update, identified by
 * address and port, and one for a whole-list update.
 */
package com.dalmerex.launcher

import java.net.InetAddress

class SAMPServerListUpdateTask {

    interface OnServerListUpdateListener {
        fun onServerListItemUpdate(ip: InetAddress, port: Int)
        fun onServerListUpdate()
    }
}
