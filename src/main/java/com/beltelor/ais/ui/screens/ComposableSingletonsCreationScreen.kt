/*
 * Keeps fixed icon and text composables as vals in one object, so each lambda is built once when
 * the object initializes and the same instance can be passed as slot content on every
 * recomposition. None reads parameters or state, so reuse never changes what is drawn. Vals typed
 * with a RowScope receiver fit row-scoped slots such as Material3 button content; the rest fit
 * plain composable slots.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.AutoAwesome
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.beltelor.ais.ui.theme.AISAccent

// Stateless composable lambdas shared by CreationScreen.
internal object ComposableSingletonsCreationScreen {

    /**
     * A null content description marks this icon as decorative, so accessibility services skip it;
     * its size is fixed at 17dp.
     */
    internal val optimizeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.AutoAwesome, contentDescription = null, modifier = Modifier.size(17.dp))
    }

    /**
     * This icon has a content description, so screen readers announce it, and its tint comes from
     * the theme's accent color.
     */
    internal val removeImageIcon: @Composable () -> Unit = {
        Icon(
            Icons.Outlined.DeleteOutline,
            contentDescription = "\u79fb\u9664\u56fe\u7247",
            tint = AISAccent
        )
    }

    /**
     * The RowScope receiver is not used in the body; it only lets the lambda fill a row-scoped
     * slot.
     */
    internal val addMoreImagesText: @Composable RowScope.() -> Unit = {
        Text("\u7ee7\u7eed\u6dfb\u52a0\u53c2\u8003\u56fe")
    }

    internal val promptPlaceholder: @Composable () -> Unit = {
        Text("\u4f8b\u5982\uff1a\u4e3a\u8fd9\u6b3e\u4ea7\u54c1\u5236\u4f5c\u5e72\u51c0\u660e\u4eae\u7684\u7535\u5546\u4e3b\u56fe\uff0c\u4fdd\u7559\u7ed3\u6784\u548c Logo\uff0c\u67d4\u548c\u4fa7\u5149\uff0c\u6d45\u8272\u80cc\u666f\u2026")
    }

    internal val confirmGenerateText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u751f\u6210")
    }

    /**
     * Holds the same string as optimizeCancelText, but the two are separate instances, so editing
     * one leaves the other unchanged.
     */
    internal val generateCancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val generateConfirmTitle: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u5f00\u59cb\u751f\u6210\uff1f")
    }

    internal val confirmOptimizeText: @Composable RowScope.() -> Unit = {
        Text("\u786e\u8ba4\u4f18\u5316")
    }

    internal val optimizeCancelText: @Composable RowScope.() -> Unit = {
        Text("\u53d6\u6d88")
    }

    internal val optimizeConfirmTitle: @Composable () -> Unit = {
        Text("\u786e\u8ba4\u4f18\u5316\u63cf\u8ff0\uff1f")
    }
}
