/*
 * Stages of a diagnostic run; checkLoggingStatus reports IDLE when no stage is stored.
 */
package com.telvanex.commonservice.modules.service.diagnostic

enum class DiagnosticRunningStatus {
    IDLE,
    LOGGING,
    ZIPPING,
    WAIT_UPLOAD,
    UPLOADING,
}
