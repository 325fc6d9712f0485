package com.beltelor.ais.ui.screens

/**
 * Private to this file; only these two modes exist.
 */
internal enum class AuthMode {
  Login,
  Register,
}
