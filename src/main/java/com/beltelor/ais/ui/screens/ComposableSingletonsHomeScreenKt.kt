/*
 * Holds composable content that is built once, when the object is first accessed, and then reused.
 * Most members are wrapped by composableLambdaInstance with a fixed key and tracking off, then
 * cast to a function taking a Composer and an Int of change flags. The sign-in text is instead
 * kept as a plain receiver lambda. None reads state, so the output is constant.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * Composable singletons used by [HomeScreen].
 */
@Suppress("ktlint:standard:function-naming", "UNCHECKED_CAST")
object ComposableSingletonsHomeScreenKt {
    // A plain composable lambda: wrapped in composableLambdaInstance and cast, a
    // RowScope lambda fails the function-arity check, which a ComposableLambda answers with 2.
    internal val signInButtonText: @Composable RowScope.() -> Unit = {
        Text(text = "注册/登录")
    }

    internal val accountIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1971033076,
            false,
            @Composable {
                // Unlike the search icon, this one has a description, so screen readers announce
                // it.
                Icon(
                    imageVector = Icons.Outlined.Person,
                    contentDescription = "我的",
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val searchIcon: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            221361631,
            false,
            @Composable {
                // A null description marks the icon as decorative, so accessibility services skip
                // it.
                Icon(
                    imageVector = Icons.Outlined.Search,
                    contentDescription = null,
                )
            },
        ) as Function2<Composer, Int, Unit>

    internal val searchLabel: Function2<Composer, Int, Unit> =
        composableLambdaInstance(
            -1884711903,
            false,
            @Composable {
                Text(text = "搜索方向")
            },
        ) as Function2<Composer, Int, Unit>
}
