package com.beltelor.ais.ui.screens

/**
 * Private, so only code in this file can refer to these values.
 */
private enum class AccountDialog {
  Login,
  LegalTerms,
  LegalPrivacy,
  Purchase,
  Invite,
  Memory,
  Projects,
}
