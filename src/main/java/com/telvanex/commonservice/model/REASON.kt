/*
 * Five reason constants; their ordinals follow declaration order, FAILED first, DELETE last.
 */
package com.telvanex.commonservice.model

enum class REASON {
    FAILED, LOW_MEMORY, NO_NETWORK, SUCCESS, DELETE
}
