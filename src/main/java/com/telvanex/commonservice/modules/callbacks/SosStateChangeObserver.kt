/*
 * Single-method callback; implementers receive sosFinish with no arguments.
 */
package com.telvanex.commonservice.modules.callbacks

interface SosStateChangeObserver {
    fun sosFinish()
}
