/*
 * Names the CleverTap diagnostic report as the plugin contract's health report type.
 */
package com.jallanor.engage

typealias DiagnosticReport = com.jallanor.engage.clevertap.CleverTapDiagnosticReport
