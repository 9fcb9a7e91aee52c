/*
 * Draws a fixed set of line icons on a Compose Canvas, with one `when` branch per MuralSymbol
 * value and all coordinates written in a 24-unit box that a scale transform maps onto the real
 * canvas. The composable builds one round-cap, round-join Stroke and passes it to three private
 * DrawScope helpers: drawStrokeLine for single segments, drawStrokePath for paths built in a
 * lambda, and drawRule for thin horizontal bars. The `filled` flag changes drawing only for
 * Themes, Words, Captions and Transcript, and every other symbol ignores it. Colour comes from the
 * caller, except for the cream and butter accents drawn inside filled shapes.
 */
package chat.mural.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp

/**
 * Line-style icon set. 24×24 viewBox, 1.65px round-cap strokes
 * in the given colour (ink by default).
 */
@Composable
fun MuralIcon(
    symbol: MuralSymbol,
    modifier: Modifier = Modifier,
    color: Color = MuralColors.ink,
    contentDescription: String? = null,
    filled: Boolean = false,
) {
    // Expose [contentDescription] to accessibility services when given;
    // otherwise the icon is treated as decorative.
    val a11yModifier = if (contentDescription != null) {
        Modifier.semantics { this.contentDescription = contentDescription }
    } else {
        Modifier
    }
    // The caller's modifier is applied before size(24.dp), so a size the caller sets constrains
    // the later one and the icon is drawn at that size instead; with no size given, the canvas is
    // 24dp square.
    Canvas(modifier = modifier.size(24.dp).then(a11yModifier)) {
        // The width is in viewBox units and is scaled along with the drawing. For example, on a
        // 48-pixel canvas the scale is 2, so strokes come out 3.3 pixels wide.
        val sw = 1.65f
        // The round join only affects paths; the line helpers read just the width from this
        // Stroke.
        val stroke = Stroke(width = sw, cap = StrokeCap.Round, join = StrokeJoin.Round)

        // Map the 24×24 viewBox onto the actual canvas size.
        withTransform({ scale(size.width / 24f, size.height / 24f, pivot = Offset.Zero) }) {
            // Each axis is scaled separately, so a non-square canvas stretches the icon. Pivoting
            // at Offset.Zero keeps viewBox point (0,0) at the canvas's top-left corner.
            when (symbol) {
                MuralSymbol.Sparkles -> {
                    // Each quadratic bends toward a control point near (10,12), which gives the
                    // star concave sides between its four tips. The two lines after it form a
                    // small plus, 5 units across, centred at (19, 4.5).
                    drawStrokePath(color, stroke) {
                        // 4-point star
                        moveTo(10f, 3f); quadraticTo(10f, 11f, 3f, 12f); quadraticTo(10f, 13f, 10f, 21f)
                        quadraticTo(11f, 13f, 18f, 12f); quadraticTo(11f, 11f, 10f, 3f); close()
                    }
                    drawStrokeLine(color, stroke, 19f, 2f, 19f, 7f)
                    drawStrokeLine(color, stroke, 16.5f, 4.5f, 21.5f, 4.5f)
                }
                MuralSymbol.ArrowUp -> {
                    // The shaft and the open chevron are separate calls, and both meet at the tip
                    // (12,5).
                    drawStrokeLine(color, stroke, 12f, 19f, 12f, 5f)
                    drawStrokePath(color, stroke) {
                        moveTo(6f, 11f); lineTo(12f, 5f); lineTo(18f, 11f)
                    }
                }
                MuralSymbol.ChevronDown -> drawStrokePath(color, stroke) {
                    moveTo(7f, 9f); lineTo(12f, 14f); lineTo(17f, 9f)
                }
                MuralSymbol.Back -> drawStrokePath(color, stroke) {
                    moveTo(15f, 5f); lineTo(8f, 12f); lineTo(15f, 19f)
                }
                MuralSymbol.ChevronRight -> drawStrokePath(color, stroke) {
                    moveTo(9f, 5f); lineTo(16f, 12f); lineTo(9f, 19f)
                }
                MuralSymbol.Search -> {
                    // The circle is centred at (10,10) with radius 7, so its edge on the 45°
                    // diagonal sits near (14.95, 14.95). That is why the handle starts at (15,15).
                    drawCircle(color = color, radius = 7f, center = Offset(10f, 10f), style = stroke)
                    drawStrokeLine(color, stroke, 15f, 15f, 21f, 21f)
                }
                MuralSymbol.Close -> {
                    drawStrokeLine(color, stroke, 6f, 6f, 18f, 18f)
                    drawStrokeLine(color, stroke, 18f, 6f, 6f, 18f)
                }
                MuralSymbol.Check -> drawStrokePath(color, stroke) {
                    moveTo(5f, 12f); lineTo(10f, 17f); lineTo(20f, 6f)
                }
                MuralSymbol.Leaf -> {
                    drawStrokePath(color, stroke) {
                        moveTo(4f, 18f); cubicTo(-1f, 7f, 12f, 7f, 20f, 3f); cubicTo(22f, 15f, 15f, 22f, 4f, 18f)
                    }
                    drawStrokePath(color, stroke) { moveTo(3f, 22f); quadraticTo(8f, 14f, 15f, 10f) }
                }
                MuralSymbol.Coffee -> {
                    drawStrokePath(color, stroke) {
                        moveTo(3f, 8f); lineTo(17f, 8f); lineTo(17f, 15f); cubicTo(17f, 21f, 3f, 21f, 3f, 15f); close()
                    }
                    drawStrokePath(color, stroke) { moveTo(17f, 9f); cubicTo(24f, 8f, 24f, 16f, 17f, 15f) }
                    drawStrokeLine(color, stroke, 5f, 22f, 18f, 22f)
                    drawStrokeLine(color, stroke, 7f, 2f, 7f, 4f)
                    drawStrokeLine(color, stroke, 13f, 2f, 13f, 4f)
                }
                MuralSymbol.Globe -> {
                    // This call passes radius and centre by position. The cubic path below draws a
                    // lens from the top pole (12,3) to the bottom pole (12,21) and back as the
                    // meridians.
                    drawCircle(color, 9f, Offset(12f, 12f), style = stroke)
                    drawStrokeLine(color, stroke, 3f, 12f, 21f, 12f)
                    drawStrokePath(color, stroke) {
                        moveTo(12f, 3f); cubicTo(4f, 10f, 4f, 14f, 12f, 21f); cubicTo(20f, 14f, 20f, 10f, 12f, 3f)
                    }
                }
                MuralSymbol.Sun -> {
                    drawStrokePath(color, stroke) { moveTo(6f, 18f); cubicTo(1f, 7f, 23f, 7f, 18f, 18f) }
                    drawStrokeLine(color, stroke, 2f, 19f, 22f, 19f)
                    drawStrokeLine(color, stroke, 12f, 2f, 12f, 5f)
                    drawStrokeLine(color, stroke, 3f, 6f, 5f, 8f)
                    drawStrokeLine(color, stroke, 19f, 8f, 21f, 6f)
                    drawStrokeLine(color, stroke, 1f, 13f, 3f, 13f)
                    drawStrokeLine(color, stroke, 21f, 13f, 23f, 13f)
                }
                MuralSymbol.Food -> {
                    drawStrokeLine(color, stroke, 6f, 3f, 6f, 21f)
                    drawStrokeLine(color, stroke, 3f, 3f, 3f, 8f)
                    drawStrokeLine(color, stroke, 9f, 3f, 9f, 8f)
                    drawStrokePath(color, stroke) { moveTo(3f, 8f); quadraticTo(6f, 13f, 9f, 8f) }
                    drawStrokePath(color, stroke) { moveTo(19f, 21f); lineTo(19f, 3f); cubicTo(12f, 8f, 14f, 14f, 19f, 14f) }
                }
                MuralSymbol.Music -> {
                    drawStrokePath(color, stroke) { moveTo(9f, 18f); lineTo(9f, 5f); lineTo(21f, 2f); lineTo(21f, 15f) }
                    // With no style given, drawOval fills, so the note heads are solid even when
                    // `filled` is false.
                    drawOval(color, topLeft = Offset(3f, 16f), size = Size(6f, 5f))
                    drawOval(color, topLeft = Offset(15f, 13f), size = Size(6f, 5f))
                    drawStrokeLine(color, stroke, 9f, 9f, 21f, 6f)
                }
                MuralSymbol.Flashcards -> {
                    drawStrokePath(color, stroke) { moveTo(6f, 5f); lineTo(6f, 3f); lineTo(21f, 3f); lineTo(21f, 17f); lineTo(19f, 17f) }
                    drawRoundRect(color, topLeft = Offset(3f, 7f), size = Size(14f, 14f), cornerRadius = CornerRadius(2f), style = stroke)
                    drawStrokeLine(color, stroke, 7f, 12f, 13f, 12f)
                    drawStrokeLine(color, stroke, 7f, 16f, 11f, 16f)
                }
                MuralSymbol.Wave -> {
                    // Each pair is a bar's x and its height, and every bar is centred on y = 12.
                    // For example, 12f to 20f runs from y 2 to y 22.
                    val bars = listOf(4f to 5f, 8f to 13f, 12f to 20f, 16f to 14f, 20f to 7f)
                    bars.forEach { (x, h) -> drawStrokeLine(color, stroke, x, 12f - h / 2, x, 12f + h / 2) }
                }
                MuralSymbol.Themes -> {
                    // Four 7×7 tiles sit at x or y 3 and 14, which leaves a 4-unit gap between
                    // them (3 + 7 = 10 to 14).
                    listOf(3f to 3f, 14f to 3f, 3f to 14f, 14f to 14f).forEach { (x, y) ->
                        if (filled) drawRoundRect(color, topLeft = Offset(x, y), size = Size(7f, 7f), cornerRadius = CornerRadius(1.7f))
                        else drawRoundRect(color, topLeft = Offset(x, y), size = Size(7f, 7f), cornerRadius = CornerRadius(1.7f), style = stroke)
                    }
                }
                MuralSymbol.Words -> {
                    val p = Path().apply {
                        moveTo(12f, 5f); cubicTo(8f, 2.5f, 5f, 3f, 2f, 4.5f); lineTo(2f, 20f)
                        cubicTo(5f, 18.5f, 8f, 18f, 12f, 20.5f); cubicTo(16f, 18f, 19f, 18.5f, 22f, 20f); lineTo(22f, 4.5f)
                        cubicTo(19f, 3f, 16f, 2.5f, 12f, 5f); close()
                    }
                    if (filled) {
                        drawPath(p, color)
                        // The centre line is drawn in cream on top of the solid shape to split it
                        // into two halves. It calls drawLine directly, so it uses Compose's
                        // default butt cap and a width of 1.2 instead of the shared stroke.
                        drawLine(MuralColors.cream, Offset(12f, 5f), Offset(12f, 20f), strokeWidth = 1.2f)
                    } else {
                        drawPath(p, color, style = stroke)
                        drawStrokeLine(color, stroke, 12f, 5f, 12f, 20f)
                    }
                }
                MuralSymbol.Settings -> {
                    // Pairs are destructured as (cy, cx), with y first. For example, 6f to 15f
                    // gives a track at y 6 with a knob at x 15. The track stops 2.2 on either side
                    // of the knob, equal to its radius, so it meets the circle without crossing
                    // it.
                    listOf(6f to 15f, 12f to 7f, 18f to 16f).forEach { (cy, cx) ->
                        drawStrokeLine(color, stroke, 3f, cy, cx - 2.2f, cy)
                        drawStrokeLine(color, stroke, cx + 2.2f, cy, 21f, cy)
                        drawCircle(color, 2.2f, Offset(cx, cy), style = stroke)
                    }
                }
                // MicOff draws exactly the Mic shape and only adds the slash afterwards.
                MuralSymbol.Mic, MuralSymbol.MicOff -> {
                    drawRoundRect(color, topLeft = Offset(8.5f, 2f), size = Size(7f, 13f), cornerRadius = CornerRadius(3.5f), style = stroke)
                    drawStrokePath(color, stroke) { moveTo(5f, 10f); lineTo(5f, 12f); cubicTo(5f, 21f, 19f, 21f, 19f, 12f); lineTo(19f, 10f) }
                    drawStrokeLine(color, stroke, 12f, 19f, 12f, 22f)
                    drawStrokeLine(color, stroke, 8f, 22f, 16f, 22f)
                    if (symbol == MuralSymbol.MicOff) {
                        // Diagonal slash to mute
                        drawStrokeLine(color, stroke, 3f, 3f, 21f, 21f)
                    }
                }
                MuralSymbol.Captions, MuralSymbol.Transcript -> {
                    // A speech bubble whose corners are rounded by quadratics of radius 3, with a
                    // tail dropping from (12,18) to (7,22).
                    val p = Path().apply {
                        moveTo(5f, 3f); lineTo(19f, 3f); quadraticTo(22f, 3f, 22f, 6f)
                        lineTo(22f, 15f); quadraticTo(22f, 18f, 19f, 18f); lineTo(12f, 18f); lineTo(7f, 22f); lineTo(7f, 18f)
                        lineTo(5f, 18f); quadraticTo(2f, 18f, 2f, 15f); lineTo(2f, 6f); quadraticTo(2f, 3f, 5f, 3f); close()
                    }
                    if (filled) drawPath(p, color) else drawPath(p, color, style = stroke)
                    // Caption lines (small horizontal bars)
                    val lineColor = if (filled) MuralColors.butter else color
                    drawRule(lineColor, 6f, 8f, 18f)
                    drawRule(lineColor, 6f, 11f, 15f)
                    // Only Captions gets a third row, drawn as two segments (6–9 and 12–18);
                    // Transcript keeps two rows.
                    if (symbol == MuralSymbol.Captions) {
                        drawRule(lineColor, 6f, 14f, 9f)
                        drawRule(lineColor, 12f, 14f, 18f)
                    }
                }
                // The symbol is one closed path: two cubics form the arch, and straight lines with
                // an inner quadratic form the underside.
                MuralSymbol.End -> drawStrokePath(color, stroke) {
                    moveTo(3f, 16f); cubicTo(1f, 14f, 5f, 9f, 12f, 9f); cubicTo(19f, 9f, 23f, 14f, 21f, 16f)
                    lineTo(17f, 17f); lineTo(16f, 13f); quadraticTo(12f, 11f, 8f, 13f); lineTo(7f, 17f); close()
                }
                MuralSymbol.Keyboard -> {
                    drawRoundRect(color, topLeft = Offset(2f, 5f), size = Size(20f, 14f), cornerRadius = CornerRadius(2f), style = stroke)
                    // Four columns by two rows of solid dots, radius 0.8, stand for keys, and the
                    // line at y 16 below them is the bar.
                    listOf(6f, 10f, 14f, 18f).forEach { x ->
                        drawCircle(color, 0.8f, Offset(x, 9f))
                        drawCircle(color, 0.8f, Offset(x, 12f))
                    }
                    drawStrokeLine(color, stroke, 7f, 16f, 17f, 16f)
                }
            }
        }
    }
}

/**
 * Only the width is taken from the Stroke; the cap is always round and the other Stroke fields are
 * ignored. Coordinates are in whatever space the caller's transform sets, which is the viewBox
 * here.
 */
private fun DrawScope.drawStrokeLine(
    color: Color,
    stroke: Stroke,
    x1: Float, y1: Float, x2: Float, y2: Float,
) {
    drawLine(
        color = color,
        start = Offset(x1, y1),
        end = Offset(x2, y2),
        strokeWidth = stroke.width,
        cap = StrokeCap.Round,
    )
}

/**
 * Each call creates a new Path, runs the builder lambda on it as receiver and strokes the result
 * with the whole Stroke, so corners get the round join. Nothing is cached between draws.
 */
private fun DrawScope.drawStrokePath(
    color: Color,
    stroke: Stroke,
    build: Path.() -> Unit,
) {
    val p = Path()
    p.build()
    drawPath(path = p, color = color, style = stroke)
}

/**
 * The width is fixed at 1.1, thinner than the shared 1.65 stroke, and only horizontal bars are
 * drawn. Because it is called inside the scale transform, that width is in viewBox units too.
 */
private fun DrawScope.drawRule(
    color: Color, x1: Float, y: Float, x2: Float,
) {
    drawLine(
        color = color,
        start = Offset(x1, y),
        end = Offset(x2, y),
        strokeWidth = 1.1f,
        cap = StrokeCap.Round,
    )
}
