package com.beltelor.ais.ui.screens

/**
 * Two destinations, whose declaration order fixes their ordinal values.
 */
private enum class HomeDestination {
  Gallery,
  Projects,
}
