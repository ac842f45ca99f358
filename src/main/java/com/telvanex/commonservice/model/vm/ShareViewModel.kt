/*
 * Lets several lifecycle owners share ViewModels by scope name, backed by one VMStore per name
 * kept in the global vMStores map.
 */
package com.telvanex.commonservice.model.vm

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelLazy
import androidx.lifecycle.ViewModelProvider

val vMStores = HashMap<String, VMStore>()

inline fun <reified VM : ViewModel> LifecycleOwner.shareViewModels(
    scopeName: String,
    factory: ViewModelProvider.Factory? = null
): Lazy<VM> {
    val store = if (vMStores.keys.contains(scopeName)) {
        vMStores[scopeName]!!
    } else {
        VMStore().also {
            vMStores[scopeName] = it
        }
    }
    // Registering every caller keeps the store alive until all registered owners are destroyed.
    store.register(this)

    return ViewModelLazy(
        VM::class,
        { store.viewModelStore },
        { factory ?: ViewModelProvider.NewInstanceFactory() }
    )
}
