/*
 * Stores reusable composable lambdas for two icons, a list spacer and three text labels as vals on
 * a singleton object. Each lambda is therefore built once, when the object is initialized, and the
 * same instance is passed to every composable slot that uses it.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared composable content used by the projects screen.
object ComposableSingletons {
    val closeIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Close, contentDescription = "\u5173\u95ed")
    }

    val addProjectIcon: @Composable () -> Unit = {
        Icon(Icons.Outlined.Add, contentDescription = "\u65b0\u5efa\u9879\u76ee")
    }

    /**
     * The LazyItemScope receiver lets this lambda be used directly as lazy list item content,
     * where it adds a 24 dp vertical gap.
     */
    val listSpacer: @Composable LazyItemScope.() -> Unit = {
        Spacer(Modifier.height(24.dp))
    }

    /**
     * The RowScope receiver matches the content slot type of row-based components such as Material
     * 3 buttons.
     */
    val doneButtonText: @Composable RowScope.() -> Unit = {
        Text("\u5b8c\u6210")
    }

    val projectNameLabel: @Composable () -> Unit = {
        Text("\u9879\u76ee\u540d\u79f0")
    }

    val projectDescriptionLabel: @Composable () -> Unit = {
        Text("\u9879\u76ee\u8bf4\u660e")
    }
}
