/*
 * Holds the config server's base URL, which tests point at a mock server.
 */
package com.cysadex.freevpn.util

object AppENV {
    // The config server; by default the one in stubs/ on this machine.
    var api: String = System.getProperty("freevpn.api", "http://127.0.0.1:8090/")
}
