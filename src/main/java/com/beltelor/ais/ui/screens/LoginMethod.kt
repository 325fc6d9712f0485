package com.beltelor.ais.ui.screens

/**
 * Two login methods, whose declaration order fixes their ordinal values.
 */
private enum class LoginMethod {
  Password,
  Code,
}
