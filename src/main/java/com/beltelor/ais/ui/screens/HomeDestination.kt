/*
 * Two home destinations, Gallery and Projects, with ordinals 0 and 1 in declaration order.
 */
package com.beltelor.ais.ui.screens

internal enum class HomeDestination {
  Gallery,
  Projects,
}
