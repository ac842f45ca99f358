/*
 * Holds a Flowable in a plain field that callers can read or replace.
 */
package com.telvanex.commonservice.modules.http.converter

import io.reactivex.Flowable

class CustomFlowable<T> {
    var flowable: Flowable<T>

    constructor(flowable: Flowable<T>) {
        this.flowable = flowable
    }
}
