package com.beltelor.ais.ui.screens

/**
 * Private to this file; only these two modes exist.
 */
private enum class AuthMode {
  Login,
  Register,
}
