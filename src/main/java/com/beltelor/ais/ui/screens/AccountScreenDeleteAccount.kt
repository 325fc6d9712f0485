/*
 * Deletes the account through the shared session and, only when that reports success, clears the
 * cached balance and closes the deletion confirmation.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.runtime.MutableState
import com.beltelor.ais.data.AISGraph
import com.beltelor.ais.data.BalanceSummary

internal suspend fun deleteAccountAndReset(
  balance: MutableState<BalanceSummary?>,
  confirmsDeletion: MutableState<Boolean>,
) {
  val deleted: Boolean = AISGraph.session.deleteAccount()
  if (deleted) {
    balance.value = null
    confirmsDeletion.value = false
  }
}
