/*
 * Declares the two notification states for a diagnostic; this file gives them no behaviour.
 */
package com.telvanex.commonservice.modules.service.diagnostic

enum class DiagnosticNotificationStatus {
    RUNNING, PENDING
}
