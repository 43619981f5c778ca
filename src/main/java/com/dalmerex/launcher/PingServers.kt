/*
 * Lists fallback endpoints per source; getServerList tries each array's URLs in order, moving to
 * the next after a failure.
 */
package com.dalmerex.launcher

object PingServers {
    val arizona: Array<String> = arrayOf(
        "http://ping-status.example/desktop/ping/Arizona/ping.json"
    )

    val diamond: Array<String> = arrayOf(
        "http://ping-status.example/desktop/ping/drp/ping.json"
    )

    val village: Array<String> = arrayOf(
        "http://ping-status.example/desktop/ping/Village/ping.json"
    )
}
