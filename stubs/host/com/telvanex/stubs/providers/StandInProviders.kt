// Stand-in for the content providers of the watch's ROM apps (WatchChatProvider, WatchContactProvider, WatchCommonProvider, telephony): registers them.
package com.telvanex.stubs.providers

import org.robolectric.Robolectric

/**
 * Registers fresh, empty stand-ins for the four authorities with Robolectric's content resolver.
 * Robolectric forgets registered providers between tests, so call it in each test's set-up.
 */
object StandInProviders {
    fun register() {
        Robolectric.setupContentProvider(WatchChatProvider::class.java, WatchChatProvider.AUTHORITY)
        Robolectric.setupContentProvider(WatchContactProvider::class.java, WatchContactProvider.AUTHORITY)
        Robolectric.setupContentProvider(WatchCommonProvider::class.java, WatchCommonProvider.AUTHORITY)
        Robolectric.setupContentProvider(TelephonyCarriersProvider::class.java, TelephonyCarriersProvider.AUTHORITY)
    }
}
