/*
 * Constants for internal messaging: the broadcast actions the VPN service and the main screen
 * listen on, and the codes sent in the "key" extra. Receivers default "key" to 0, so every code
 * must stay nonzero.
 */
package com.cysadex.freevpn

object AppConfig {
    const val BROADCAST_ACTION_SERVICE = "com.cysadex.freevpn.action.service"
    const val BROADCAST_ACTION_ACTIVITY = "com.cysadex.freevpn.action.activity"

    // Messages to the VPN service
    const val MSG_REGISTER_CLIENT = 1
    const val MSG_STATE_STOP = 4

    // Messages to the UI
    const val MSG_STATE_RUNNING = 11
    const val MSG_STATE_NOT_RUNNING = 12
    const val MSG_STATE_START_SUCCESS = 31
    const val MSG_STATE_START_FAILURE = 32
    const val MSG_STATE_STOP_SUCCESS = 41
    const val MSG_MEASURE_CONFIG_SUCCESS = 71

    // Messages to the test service
    const val MSG_MEASURE_REAL_DELAY_CHECK = 7
    const val MSG_MEASURE_CONFIG_CANCEL = 72

    /**
     * Set true when the user connects from the main screen; AppoAds reads it to tell the user's
     * VPN from the splash's ad VPN.
     */
    const val PREF_SHOW_NOTIFICATION = "pref_show_notification"
}
