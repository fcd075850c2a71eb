package com.calvelia.p8.ui

/** State of reading a QR code out of a picked image. */
sealed class ImageScanState {
    /**
     * Decoded carries the code's text, Error a message.
     */
    data object Idle : ImageScanState()
    data object Working : ImageScanState()
    data class Decoded(val code: String) : ImageScanState()
    data class Error(val message: String) : ImageScanState()
}
