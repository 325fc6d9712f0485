package com.beltelor.ais.ui.screens

/**
 * Private, so only code in this file can refer to these values.
 */
internal enum class AccountDialog {
  Login,
  LegalTerms,
  LegalPrivacy,
  Purchase,
  Invite,
  Memory,
  Projects,
}
