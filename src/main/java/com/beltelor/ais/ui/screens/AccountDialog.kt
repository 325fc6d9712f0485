package com.beltelor.ais.ui.screens

/**
 * Internal, so only code in this module can refer to these values.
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
