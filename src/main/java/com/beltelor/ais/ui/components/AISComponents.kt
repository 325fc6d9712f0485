/*
 * Provides shared Compose building blocks for screens: a ruled page background, a gridded surface,
 * a card, a primary button, section titles, a remote image, a drawn emblem, loading and error
 * states, and settings rows with an inset divider. The background and gridded surface draw their
 * lines in a draw pass sized from the current layout, so the line count follows the available
 * height and width. AISErrorState is built on AISCard. Colors come mostly from the theme
 * constants, with a few literal colors for gradients and placeholders.
 */
package com.beltelor.ais.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.BrokenImage
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISAccentLight
import com.beltelor.ais.ui.theme.AISCanvas
import com.beltelor.ais.ui.theme.AISElevated
import com.beltelor.ais.ui.theme.AISLine
import com.beltelor.ais.ui.theme.AISMuted
import com.beltelor.ais.ui.theme.AISSlate

@Composable
fun AISPageBackground(content: @Composable BoxScope.() -> Unit) {
    // The gradient runs top to bottom through three stops, and the Canvas is emitted before
    // content so the ruled lines sit behind whatever the caller places in the box.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color(0xFFF8F5EE),
                        AISCanvas,
                        Color(0xFFD1DEE1),
                    ),
                ),
            ),
    ) {
        Canvas(Modifier.fillMaxSize()) {
            // The first line is at 52dp, then one every 56dp while y stays below the height. At
            // density 2 that gives lines at 104px, 216px and 328px; a zero-height box draws none.
            var y = 52.dp.toPx()
            while (y < size.height) {
                drawLine(
                    color = AISLine.copy(alpha = .24f),
                    start = Offset(0f, y),
                    end = Offset(size.width, y),
                    strokeWidth = .7.dp.toPx(),
                )
                y += 56.dp.toPx()
            }
        }
        content()
    }
}

@Composable
fun AISBlueprintSurface(
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(30.dp),
        color = AISElevated.copy(alpha = .92f),
        shadowElevation = 8.dp,
        border = BorderStroke(1.dp, Color.White.copy(alpha = .95f)),
    ) {
        Box(
            modifier = Modifier.drawBehind {
                // The grid is drawn behind the content on a 28dp step in both directions.
                val step = 28.dp.toPx()
                // Starting at one step rather than zero leaves no line along the top or left edge.
                // The strict less-than also drops a line exactly on the far edge: a 56dp-wide
                // surface gets only one vertical line, at 28dp.
                var y = step
                while (y < size.height) {
                    drawLine(
                        color = AISLine.copy(alpha = .22f),
                        start = Offset(0f, y),
                        end = Offset(size.width, y),
                        strokeWidth = .6.dp.toPx(),
                    )
                    y += step
                }
                var x = step
                while (x < size.width) {
                    drawLine(
                        color = AISLine.copy(alpha = .22f),
                        start = Offset(x, 0f),
                        end = Offset(x, size.height),
                        strokeWidth = .6.dp.toPx(),
                    )
                    x += step
                }
            },
        ) { content() }
    }
}

@Composable
fun AISCard(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The content lambda is passed straight to Surface, so the card adds no padding and callers
    // supply their own.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(22.dp),
        color = AISElevated.copy(alpha = .94f),
        tonalElevation = 1.dp,
        shadowElevation = 4.dp,
        border = BorderStroke(1.dp, AISLine.copy(alpha = .55f)),
        content = content,
    )
}

@Composable
fun AISPrimaryButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Full width and a fixed 54dp height are chained after the caller's modifier. When disabled,
    // the container switches to a translucent muted color.
    Button(
        onClick = onClick,
        modifier = modifier
            .fillMaxWidth()
            .height(54.dp),
        enabled = enabled,
        shape = RoundedCornerShape(18.dp),
        colors = ButtonDefaults.buttonColors(
            containerColor = AISAccent,
            disabledContainerColor = AISMuted.copy(alpha = .32f),
        ),
    ) {
        Text(text, fontWeight = FontWeight.Bold)
    }
}

@Composable
fun AISSectionTitle(title: String, subtitle: String? = null, modifier: Modifier = Modifier) {
    Column(modifier, verticalArrangement = Arrangement.spacedBy(5.dp)) {
        Text(title, style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        // The subtitle is skipped when null, empty or whitespace only, so the 5dp spacing never
        // leaves a gap under the title.
        if (!subtitle.isNullOrBlank()) {
            Text(
                subtitle,
                style = MaterialTheme.typography.bodyMedium,
                color = AISMuted,
            )
        }
    }
}

@Composable
fun AISRemoteImage(
    url: String?,
    contentDescription: String?,
    modifier: Modifier = Modifier,
    contentScale: ContentScale = ContentScale.Crop,
) {
    // A null url is handed to the image loader as the model, and the state callback ignores every
    // state. The fixed background color shows through wherever no image pixels have been drawn.
    AsyncImage(
        model = url,
        contentDescription = contentDescription,
        contentScale = contentScale,
        onState = {},
        modifier = modifier.background(Color(0xFFE5E9E8)),
    )
}

@Composable
fun AISHeroSymbol(modifier: Modifier = Modifier, diameter: Dp = 150.dp) {
    Canvas(modifier.size(diameter)) {
        val c = center
        // Every radius and offset below is a fraction of r, half the smaller side, so the emblem
        // scales with diameter. With the default 150dp, r is 75dp and the outer halo radius is
        // 61.5dp. Each call paints over the previous ones, so the order runs from the outside in.
        val r = size.minDimension / 2f
        drawCircle(AISAccent.copy(alpha = .12f), radius = r * .82f)
        drawCircle(
            brush = Brush.linearGradient(
                listOf(Color.White, Color(0xFFD6E3E8), Color.White),
            ),
            radius = r * .64f,
        )
        drawCircle(Color.White.copy(alpha = .94f), radius = r * .58f, style = Stroke(2.dp.toPx()))
        // The gradient center is shifted up and left by 0.3r, which puts the lightest stop toward
        // the upper left of the dark disc.
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color(0xFF627B8C), AISSlate, Color(0xFF09151A)),
                center = Offset(c.x - r * .30f, c.y - r * .30f),
                radius = r * .95f,
            ),
            radius = r * .47f,
        )
        drawCircle(Color.White.copy(alpha = .46f), radius = r * .42f, style = Stroke(1.dp.toPx()))
        // Compose measures angles clockwise from the 3 o'clock direction, so this arc spans 18° to
        // 128°. Its bounding square is 0.78r wide and centered on c, which gives a radius of 0.39r
        // (about 29dp when r is 75dp). That keeps it just inside the 0.42r ring.
        drawArc(
            brush = Brush.sweepGradient(listOf(AISAccent, AISAccentLight, AISAccent)),
            startAngle = 18f,
            sweepAngle = 110f,
            useCenter = false,
            topLeft = Offset(c.x - r * .39f, c.y - r * .39f),
            size = Size(r * .78f, r * .78f),
            style = Stroke(4.dp.toPx(), cap = StrokeCap.Round),
        )
        drawCircle(Color.White.copy(alpha = .16f), radius = r * .31f, style = Stroke(1.dp.toPx()))
        drawCircle(
            brush = Brush.radialGradient(
                listOf(Color.White.copy(alpha = .92f), Color(0xFF3D637A), Color(0xFF071116)),
                center = Offset(c.x - r * .12f, c.y - r * .12f),
                radius = r * .23f,
            ),
            radius = r * .16f,
        )
        // A small dot at 0.04r is offset up and left by 0.09r on each axis, inside the inner disc.
        drawCircle(
            Color.White.copy(alpha = .76f),
            radius = r * .04f,
            center = Offset(c.x - r * .09f, c.y - r * .09f),
        )
    }
}

@Composable
fun AISLoading(label: String = "正在加载…") {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(48.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        CircularProgressIndicator(color = AISAccent)
        Text(label, color = AISMuted)
    }
}

@Composable
fun AISErrorState(message: String, onRetry: () -> Unit) {
    // The message is centered and muted, the icon is decorative with no description, and the
    // button calls onRetry directly without tracking any state.
    AISCard(Modifier.fillMaxWidth()) {
        Column(
            modifier = Modifier.padding(28.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Icon(
                Icons.Outlined.BrokenImage,
                contentDescription = null,
                modifier = Modifier.size(36.dp),
                tint = AISMuted,
            )
            Text(message, color = AISMuted, textAlign = TextAlign.Center)
            Button(onClick = onRetry) { Text("重新加载") }
        }
    }
}

/** 设置行：左图标 + 主文本 + 可选次文本。 */
@Composable
fun AISSettingsRow(
    icon: @Composable () -> Unit,
    title: String,
    value: String? = null,
    onClick: (() -> Unit)? = null,
) {
    // Surface needs a non-null click handler, so a no-op lambda stands in when onClick is null. In
    // that case enabled is false, so the row does not respond to taps.
    Surface(
        onClick = onClick ?: {},
        enabled = onClick != null,
        color = Color.Transparent,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            // The fixed 30dp box keeps titles in a column regardless of each icon's own size.
            Box(Modifier.size(30.dp), contentAlignment = Alignment.Center) { icon() }
            // weight(1f) gives the text column all the width left after the icon box and spacing.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    title,
                    style = MaterialTheme.typography.bodyMedium,
                    fontWeight = FontWeight.Medium,
                )
                // As with section titles, a null, empty or blank value hides the secondary line,
                // leaving only the title.
                if (!value.isNullOrBlank()) {
                    Text(
                        value,
                        style = MaterialTheme.typography.bodySmall,
                        color = AISMuted,
                    )
                }
            }
        }
    }
}

@Composable
fun AISInsetDivider() {
    // The start padding makes the divider begin past the icon area, while it still runs to the
    // right edge.
    HorizontalDivider(
        modifier = Modifier.padding(start = 58.dp),
        color = AISLine.copy(alpha = .5f),
    )
}
