package com.calvelia.p8.ui

import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import java.nio.ByteBuffer
import java.util.concurrent.atomic.AtomicBoolean

/**
 * CameraX image-analysis use case: decode QR codes out of live frames with ZXing
 * (QR only). Frames arriving while a decode is in progress are dropped. Never throws;
 * [onDecoded] fires only when the decoded text differs from the last one reported.
 */
class QrAnalyzer(private val onDecoded: (String) -> Unit) : ImageAnalysis.Analyzer {
    private val reader: MultiFormatReader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE)))
    }
    private val busy = AtomicBoolean(false)
    @Volatile private var lastText: String? = null

    override fun analyze(image: ImageProxy) {
        // Only one frame decodes at a time. Every dropped frame must still be closed, or CameraX
        // stops delivering new ones.
        if (!busy.compareAndSet(false, true)) {
            image.close() // drop frames while still decoding the previous one
            return
        }
        try {
            val text = decode(image)
            // A code held in view is reported once. The same text fires again only after a
            // different code has been reported.
            if (text != null && text.isNotBlank() && text != lastText) {
                lastText = text
                onDecoded(text)
            }
        } catch (_: Throwable) {
            // never crash the analysis pipeline
        } finally {
            image.close()
            // The frame is closed before busy is cleared.
            busy.set(false)
        }
    }

    private fun decode(image: ImageProxy): String? {
        val mediaImage = image.image ?: return null
        if (mediaImage.planes.isEmpty()) return null
        val plane = mediaImage.planes[0]
        val buffer: ByteBuffer = plane.buffer
        val rowStride = plane.rowStride
        val pixelStride = plane.pixelStride
        val w = image.width
        val h = image.height
        if (w <= 0 || h <= 0 || rowStride <= 0) return null

        val raw = ByteArray(buffer.remaining())
        buffer.get(raw)

        // With no interleaving, rows stay padded and ZXing crops w columns out of a rowStride-wide
        // buffer.
        val luminance = if (pixelStride == 1 && rowStride >= w) {
            PlanarYUVLuminanceSource(raw, rowStride, h, 0, 0, w, h, false)
        } else {
            // Strip row padding (and any luma interleaving) into a tight w*h buffer.
            val out = ByteArray(w * h)
            var pos = 0
            for (row in 0 until h) {
                var idx = row * rowStride
                for (col in 0 until w) {
                    // The last row can be shorter than rowStride. Out-of-range pixels stay 0.
                    if (idx >= 0 && idx < raw.size) out[pos] = raw[idx]
                    pos++
                    idx += pixelStride
                }
            }
            PlanarYUVLuminanceSource(out, w, h, 0, 0, w, h, false)
        }

        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(luminance))).text
        } catch (_: Throwable) {
            null // no code found in this frame
        } finally {
            // Reset runs after every attempt because decodeWithState keeps state between calls.
            reader.reset()
        }
    }
}
