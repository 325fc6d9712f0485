/*
 * Builds each composable lambda once, when the object is first accessed, so every caller reuses
 * the same instance. Each value wraps a @Composable block in composableLambdaInstance with a fixed
 * integer key and tracking turned off. It is then cast to the raw function type the Compose
 * runtime invokes: a Composer, then an Int of change flags, with any receiver first. No block
 * reads state or parameters, so each one draws the same content every time.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Composable singletons used by [GalleryScreen].
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object ComposableSingletonsGalleryScreenKt {
    internal val closeIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            958044132,
            false,
            @Composable {
                // The string is the icon's accessibility description, which screen readers
                // announce because the icon shows no visible text.
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "关闭",
                )
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * This holds fixed text only, so the false tracking flag means no state read goes unobserved.
     */
    internal val imageExamplesLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1065442640,
            false,
            @Composable {
                Text(text = "生图案例")
            },
        ) as Function2<Composer, Int, Unit>

    internal val templateExamplesLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1416256217,
            false,
            @Composable {
                Text(text = "模板案例")
            },
        ) as Function2<Composer, Int, Unit>

    /**
     * This is typed as Function3 because grid item content takes a LazyGridItemScope receiver,
     * passed ahead of the Composer and Int. The scope is ignored, and the spacer only adds 28 dp
     * of vertical room.
     */
    internal val gridSpacer: Function3<LazyGridItemScope, Composer, Int, Unit> =
        composableLambdaInstance(
            -978505169,
            false,
            @Composable { _: LazyGridItemScope ->
                Spacer(
                    modifier = Modifier.height(28.dp),
                )
            },
        ) as Function3<LazyGridItemScope, Composer, Int, Unit>

    internal val backIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -341350106,
            false,
            @Composable {
                // The AutoMirrored arrow flips in right-to-left layouts, so it keeps pointing
                // back.
                Icon(
                    imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                    contentDescription = "返回",
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val shareIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            2050099229,
            false,
            @Composable {
                Icon(
                    imageVector = Icons.Outlined.Share,
                    contentDescription = "分享",
                )
            },
        ) as Function2<Composer, Int, Unit>
}
