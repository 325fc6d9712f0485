/*
 * Draws a splash layout over the shared page background: a dashed gradient ring spins endlessly
 * around a rounded brand image, with title, tagline, version and distributor lines stacked
 * beneath. One infinite transition drives the ring's rotation. Nothing else animates, and the
 * composable takes no parameters or callbacks.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.beltelor.ais.R
import com.beltelor.ais.ui.components.AISPageBackground
import com.beltelor.ais.ui.theme.AISAccent
import com.beltelor.ais.ui.theme.AISAccentLight
import com.beltelor.ais.ui.theme.AISMuted
import com.beltelor.ais.ui.theme.AISSlate

@Composable
fun SplashScreen() {
    val transition = rememberInfiniteTransition(label = "splash")
    // The angle sweeps a full 360 degrees, from -18 to 342, every 1400 ms, then Restart jumps back
    // to -18. Both ends are the same orientation, so the jump is invisible. The tween's default
    // easing makes each turn speed up and slow down.
    val angle by transition.animateFloat(
        initialValue = -18f,
        targetValue = 342f,
        animationSpec = infiniteRepeatable(tween(1400), RepeatMode.Restart),
        label = "ring",
    )
    AISPageBackground {
        // align(Alignment.Center) only resolves inside a box scope, so the background's content
        // lambda must provide one.
        Column(Modifier.align(Alignment.Center), verticalArrangement = Arrangement.spacedBy(18.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Box(contentAlignment = Alignment.Center) {
                // rotate turns the whole canvas about its centre, so the ring spins in place while
                // the image stays still. The 174 dp ring leaves 28 dp on each side of the 118 dp
                // image.
                Canvas(Modifier.size(174.dp).rotate(angle)) {
                    // With no radius given, the circle fits the canvas's smaller side. The
                    // gradient starts and ends on the same colour, so there is no seam. The 18 px
                    // dash, 12 px gap pattern makes the rotation visible.
                    drawCircle(
                        brush = Brush.sweepGradient(listOf(AISAccent, AISAccentLight, AISAccent)),
                        style = Stroke(2.dp.toPx(), pathEffect = PathEffect.dashPathEffect(floatArrayOf(18f, 12f), 0f)),
                    )
                }
                // As the Box's later child, the image is drawn on top of the ring.
                Image(painterResource(R.drawable.brand_icon), "AIS", Modifier.size(118.dp).clip(RoundedCornerShape(26.dp)))
            }
            Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("AIS 产品智造", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineSmall, color = AISSlate)
                Text("让 AI 创作更简单", color = AISMuted)
                Text("版本 1.2.6（19）", style = MaterialTheme.typography.labelSmall, color = AISMuted)
                Text("美国发行公司：Acme Distribution Inc.\n中国总代理：样本科贸集团", style = MaterialTheme.typography.labelSmall, color = AISMuted, textAlign = TextAlign.Center)
            }
        }
    }
}
