// Stand-in for the Inneractive ad SDK's settings (an ad service that cannot be had here): it does nothing.
package com.fyber.inneractive.sdk.external

object InneractiveAdManager {
    fun setLogLevel(level: Int) {}
    /**
     * Ignored here; Inneractive records the consent for its ad requests.
     */
    fun setGdprConsent(consent: Boolean) {}
    fun currentAudienceIsAChild() {}
}
