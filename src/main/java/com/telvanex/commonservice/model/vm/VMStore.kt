/*
 * Owns a lazily created ViewModelStore shared by the lifecycle owners registered with it, and
 * clears it once all of them are destroyed. register adds each owner once and watches it for
 * ON_DESTROY; the last destruction clears the ViewModels and drops this store from vMStores, so
 * the next shareViewModels call with that scope name builds a fresh store.
 */
package com.telvanex.commonservice.model.vm

import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner

class VMStore : ViewModelStoreOwner {

    private val bindTargets = arrayListOf<LifecycleOwner>()

    private var vmStore: ViewModelStore? = null

    fun register(host: LifecycleOwner) {
        if (!bindTargets.contains(host)) {
            bindTargets.add(host)
            host.lifecycle.addObserver(object : LifecycleEventObserver {
                override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                    if (event == Lifecycle.Event.ON_DESTROY) {
                        host.lifecycle.removeObserver(this)
                        bindTargets.remove(host)
                        // 判断销毁
                        if (bindTargets.isEmpty()) {
                            // 销毁
                            val entry = vMStores.entries.find { entry ->
                                entry.value == this@VMStore
                            }
                            // Clearing happens only while this store is still listed in vMStores.
                            if (null != entry) {
                                vmStore?.clear()
                                vMStores.remove(entry.key)
                            }
                        }
                    }
                }
            })
        }
    }

    override fun getViewModelStore(): ViewModelStore {
        if (null == vmStore) {
            vmStore = ViewModelStore()
        }
        return vmStore!!
    }
}
