/*
 * Two login choices, Password and Code, with ordinals 0 and 1.
 */
package com.beltelor.ais.ui.screens

internal enum class LoginMethod {
  Password,
  Code,
}
