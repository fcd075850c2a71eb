/*
 * Sealed scanner states; only Error carries data, a message string.
 */
package com.calvelia.p8.ui

/** Scanner-local state. */
sealed class ScanState {
    data object Idle : ScanState()
    data object Working : ScanState()
    data object Done : ScanState()
    data class Error(val message: String) : ScanState()
}
