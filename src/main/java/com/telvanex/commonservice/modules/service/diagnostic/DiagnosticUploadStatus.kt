/*
 * Four upload-prompt states; this file neither assigns nor reads them.
 */
package com.telvanex.commonservice.modules.service.diagnostic

enum class DiagnosticUploadStatus {
    CHECK,
    CONSENT,
    ATTENTION_CANCEL,
    ATTENTION_LATER,
}
