// Stand-in for the tun device (registered in robolectric.properties): under Robolectric,
// VpnService.Builder.establish() returns null and addAddress/addRoute(String, Int) need a hidden
// InetAddress method. This shadow takes the addresses and establishes one end of a pipe.
package com.cysadex.freevpn

import android.net.VpnService
import android.os.ParcelFileDescriptor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnBuilder {
    @RealObject
    lateinit var builder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = builder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = builder

    /**
     * Always a pipe's read end; Android gives null when the app is not prepared or its permission
     * was revoked.
     */
    @Implementation
    fun establish(): ParcelFileDescriptor = ParcelFileDescriptor.createPipe()[0]
}
