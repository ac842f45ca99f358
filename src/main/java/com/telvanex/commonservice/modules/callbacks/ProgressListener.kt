/*
 * Abstract callback that receives progress as an Int.
 */
package com.telvanex.commonservice.modules.callbacks

abstract class ProgressListener() {
    abstract fun onProgress(progress: Int)
}
