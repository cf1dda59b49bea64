package com.jallanor.engage.clevertap

/**
 * Result of a CleverTap diagnostic check.
 *
 * • [isHealthy]  – whether the check passed.
 * • [issue]      – QA-friendly description of what is failing.
 * • [resolution] – Steps to resolve the failing check.
 * • [metadata]   – Diagnostic details.
 */
data class CleverTapDiagnosticReport(

    val isHealthy: Boolean,

    /** Short QA-readable description of the failing check. */
    val issue: String? = null,

    /** Step-by-step instructions to resolve the failing check. */
    val resolution: String? = null,

    /** Diagnostic key-value pairs. */
    val metadata: Map<String, Any> = emptyMap(),
)
