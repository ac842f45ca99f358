// Stand-in for the telephony provider's carriers table (content://telephony/carriers) of the watch's ROM.
package com.telvanex.stubs.providers

/** Table carriers (ApnData, Telephony.Carriers column names), at carriers and carriers/<_id>. */
class TelephonyCarriersProvider : StandInProvider(AUTHORITY, mapOf("carriers" to listOf("_id"))) {
    companion object {
        const val AUTHORITY = "telephony"
    }
}
