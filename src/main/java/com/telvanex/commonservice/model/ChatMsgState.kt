/*
 * Integer message states as compile-time constants, numbered 0 to 5 in sequence, with 99 kept
 * apart for unknown.
 */
package com.telvanex.commonservice.model

object ChatMsgState {
    const val MESSAGE_STATE_UNKNOWN = 99

    const val MESSAGE_STATE_UNREAD = 0

    const val MESSAGE_STATE_READ = 1

    const val MESSAGE_STATE_SEND_ING = 2

    const val MESSAGE_STATE_SEND_SUCCESS = 3

    const val MESSAGE_STATE_SEND_FAIL = 4

    const val MESSAGE_STATE_DELETE = 5
}
