package com.telvanex.commonservice.model

/**
 * State shown by the music notification: a new music message, a finished download or a failed one.
 */
enum class MusicDownloadStatus {
    NEW, DONE, Failed
}
