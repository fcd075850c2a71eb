package com.calvelia.p8.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import kotlin.math.cos
import kotlin.math.sin

/**
 * The Orbit8 mark drawn in Compose (Canvas) on a 200×200 view box scaled to the
 * smaller side: a hollow gradient "8" (two stroked ellipses plus a thin arc),
 * a comet orbiting the upper loop, a glowing nexus, and a tilted outer ring
 * with a satellite. The comet and satellite loop every 9 s and 15 s.
 *
 * [animate] freezes both motions at their start positions when false,
 * [showRing] hides the outer ring and its satellite, [showGlow] hides the nexus glow.
 */
@Composable
fun Orbit8Mark(
    modifier: Modifier = Modifier,
    animate: Boolean = true,
    showRing: Boolean = true,
    showGlow: Boolean = true,
) {
    // The transition runs even when animate is false; only its values are ignored below.
    val t = rememberInfiniteTransition(label = "orbit8")
    val cometP by t.animateFloat(0f, 1f, infiniteRepeatable(tween(9000, easing = LinearEasing)), label = "comet")
    val ringP by t.animateFloat(0f, 1f, infiniteRepeatable(tween(15000, easing = LinearEasing)), label = "satellite")
    // When frozen, the comet sits at 305° and the satellite at 120°, their phase offsets.
    val cometT = if (animate) cometP else 0f
    val ringT = if (animate) ringP else 0f

    Canvas(modifier) {
        // The view box is scaled by the smaller side and drawn from the top-left corner. For
        // example, a 300×150 canvas gives s = 0.75, so the mark fills the left 150×150.
        val s = size.minDimension / VB
        fun p(x: Float, y: Float) = Offset(x * s, y * s)
        fun sp(r: Float) = r * s

        val brush = Brush.linearGradient(listOf(CYAN, INDIGO, PURPLE), start = p(48f, 30f), end = p(160f, 180f))

        // 1) outer ring — back half (behind the "8")
        if (showRing) rotate(OUT_ROT, p(OUT_CX, OUT_CY)) {
            // Compose measures angles clockwise from 3 o'clock, so 180°..360° is the top half. It
            // is drawn first so the "8" covers it. The rect is centred at (100,104) with radii
            // 86×27; the front half and the satellite maths must keep the same ellipse and tilt.
            drawArc(CYAN.copy(alpha = .3f), 180f, 180f, false, topLeft = p(14f, 77f), size = Size(172f * s, 54f * s),
                style = Stroke(width = sp(1f) * 2))
        }

        // 2) the hollow gradient "8" — two stroked closed ellipses
        //    (the figure-8's two loops) + a thin faded arc inside the upper loop.
        val hw = sp(4.5f)
        // The stroke straddles the path. A box of 89×75 centred at (100,68) with a width of 9 puts
        // the inner edge at radii 40×33.
        drawOval(brush, topLeft = p(55.5f, 30.5f), size = Size(89f * s, 75f * s), style = Stroke(width = hw * 2))
        // In the same way, the box is centred at (100,141) with radii 53.5×42.5, so the inner edge
        // falls at 49×38.
        drawOval(brush, topLeft = p(46.5f, 98.5f), size = Size(107f * s, 85f * s), style = Stroke(width = hw * 2))
        // This arc is concentric with the upper loop and spans 230°..305°.
        drawArc(brush, 230f, 75f, false, topLeft = p(58.5f, 33.5f), size = Size(83f * s, 69f * s),
            alpha = 0.45f, style = Stroke(width = sp(1.5f) * 2))

        // 3) comet orbiting the upper loop
        val ph = Math.toRadians((305f + cometT * 360f).toDouble())
        // The comet's centre runs on the 40×33 ellipse, the upper loop's inner edge. It starts at
        // 305°, where the faded arc ends.
        drawCircle(Color.White, radius = sp(4.5f), center = p(E1_CX + E1_RX * cos(ph).toFloat(), E1_CY + E1_RY * sin(ph).toFloat()))

        // 4) nexus — optional glow + white core
        if (showGlow) drawCircle(CYAN.copy(alpha = .30f), radius = sp(11f), center = p(NEXUS_CX, NEXUS_CY))  // outer glow
        // The white core is drawn whatever showGlow is.
        drawCircle(Color.White, radius = sp(5.5f), center = p(NEXUS_CX, NEXUS_CY))

        // 5) outer ring — front half (over the "8")
        if (showRing) rotate(OUT_ROT, p(OUT_CX, OUT_CY)) {
            // 0°..180° is the bottom half, drawn after the "8" and the nexus so it passes in
            // front.
            drawArc(RING_FRONT.copy(alpha = .75f), 0f, 180f, false, topLeft = p(14f, 77f), size = Size(172f * s, 54f * s),
                style = Stroke(width = sp(1.2f) * 2))
        }

        // 6) satellite on the tilted outer ring
        if (showRing) {
            val rp = Math.toRadians((120f + ringT * 360f).toDouble())
            val ex = OUT_RX * cos(rp).toFloat(); val ey = OUT_RY * sin(rp).toFloat()
            val a = Math.toRadians(OUT_ROT.toDouble())
            // This rotates the ellipse point by -25° to match rotate(OUT_ROT) above. At ringT = 0 it
            // gives (-29.1, 39.4), so the centre is at (70.9, 143.4).
            val cx = (ex * cos(a) - ey * sin(a)).toFloat(); val cy = (ex * sin(a) + ey * cos(a)).toFloat()
            drawCircle(Color.White, radius = sp(3.2f), center = p(OUT_CX + cx, OUT_CY + cy))
        }
    }
}

private const val VB = 200f
private val CYAN = Color(0xFF3EE6FF)
private val INDIGO = Color(0xFF6366F1)
private val PURPLE = Color(0xFFA855F7)
private val RING_FRONT = Color(0xFF67E8F9)
private const val OUT_CX = 100f; private const val OUT_CY = 104f; private const val OUT_RX = 86f; private const val OUT_RY = 27f
private const val OUT_ROT = -25f
private const val NEXUS_CX = 100f; private const val NEXUS_CY = 102f
private const val E1_CX = 100f; private const val E1_CY = 68f; private const val E1_RX = 40f; private const val E1_RY = 33f
private const val E2_CX = 100f; private const val E2_CY = 141f; private const val E2_RX = 49f; private const val E2_RY = 38f
