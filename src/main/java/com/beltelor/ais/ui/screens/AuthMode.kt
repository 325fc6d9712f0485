package com.beltelor.ais.ui.screens

/**
 * Internal to this module; only these two modes exist.
 */
internal enum class AuthMode {
  Login,
  Register,
}
