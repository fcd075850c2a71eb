package com.calvelia.p8

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onAllNodesWithText
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import java.io.File
import java.net.ServerSocket
import java.net.Socket
import java.nio.ByteBuffer

/** Waits (idling the UI) until a node shows [text]. */
fun ComposeTestRule.waitForText(text: String, substring: Boolean = false) =
    waitUntil(30_000) { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Runs stubs/RedeemStub.java on a free port with these TOKEN:SECONDS; returns it and its base address. */
fun startRedeemStub(mqttPort: Int, user: String, pass: String, vararg tokens: String): Pair<Process, String> {
    val java = File(System.getProperty("java.home"), "bin/java").path
    val p = ProcessBuilder(java, "stubs/RedeemStub.java", "0", "localhost", "$mqttPort", user, pass, *tokens)
        .redirectErrorStream(true).start()
    val first = p.inputStream.bufferedReader().readLine() ?: error("redeem stub did not start")
    return p to Regex("""-Dp8\.base=(\S+)\)""").find(first)!!.groupValues[1]
}

/**
 * Runs tools/broker.sh (mosquitto, TLS on this machine) on a free port for USER/PASS and makes
 * this JVM trust it, as the app is told to by javax.net.ssl.trustStore; returns it and its port.
 */
fun startBroker(user: String, pass: String): Pair<Process, Int> {
    val port = freePort()
    val dir = File("target/broker-$port")
    val p = ProcessBuilder("bash", "tools/broker.sh", dir.path, "$port", user, pass)
        .redirectErrorStream(true).redirectOutput(File("$dir.log")).start()
    val deadline = System.currentTimeMillis() + 20_000
    while (runCatching { Socket("localhost", port).close() }.isFailure) {
        check(p.isAlive && System.currentTimeMillis() < deadline) { "broker did not start, see $dir.log" }
        Thread.sleep(100)
    }
    System.setProperty("javax.net.ssl.trustStore", File(dir, "trust.p12").absolutePath)
    System.setProperty("javax.net.ssl.trustStorePassword", "p8trust")
    return p to port
}

fun qrMatrix(text: String): BitMatrix = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)

/** A PNG of the QR code for [text] (a blank picture for null), as a picker would return it. */
fun qrPng(text: String?, file: File): File {
    val bmp = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    text?.let { qrMatrix(it) }?.let { m ->
        for (y in 0 until m.height) for (x in 0 until m.width) if (m[x, y]) bmp.setPixel(x, y, Color.BLACK)
    }
    file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return file
}

/** The camera's stand-in: a YUV frame whose Y plane shows the QR code for [text]. */
class QrFrame(text: String) : ImageProxy {
    private val m = qrMatrix(text)
    private val luma = ByteArray(m.width * m.height) { if (m[it % m.width, it / m.width]) 0 else -1 }
    private val plane = object : Image.Plane() {
        override fun getRowStride() = m.width
        override fun getPixelStride() = 1
        override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(luma)
    }
    private val img = object : Image() {
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = m.width
        override fun getHeight() = m.height
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes(): Array<Plane> = arrayOf(plane)
        override fun close() {}
    }
    override fun close() {}
    override fun getCropRect() = Rect(0, 0, m.width, m.height)
    override fun setCropRect(rect: Rect?) {}
    override fun getFormat() = ImageFormat.YUV_420_888
    override fun getHeight() = m.height
    override fun getWidth() = m.width
    override fun getPlanes(): Array<ImageProxy.PlaneProxy> = emptyArray()
    override fun getImageInfo(): ImageInfo = throw UnsupportedOperationException()
    override fun getImage(): Image = img
}
