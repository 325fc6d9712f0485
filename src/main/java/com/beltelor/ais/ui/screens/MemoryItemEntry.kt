/*
 * Renders one list row by index: Item looks up the memory in the list given at construction and
 * draws MemoryRow inside a full-width AISCard.
 */
package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.data.SessionState
import com.beltelor.ais.ui.components.AISCard
import kotlinx.coroutines.CoroutineScope

/**
 * Every row gets the same state holders, which are passed to MemoryRow unchanged.
 */
class MemoryItemEntry(
  private val items: List<MemoryItem>,
  private val scope: CoroutineScope,
  private val session: State<SessionState>,
  private val keyword: MutableState<String>,
  private val memories: MutableState<List<MemoryItem>>,
  private val error: MutableState<String>,
  private val editing: MutableState<MemoryItem?>,
  private val content: MutableState<String>,
  private val deleting: MutableState<MemoryItem?>,
) {
  @Composable
  fun Item(itemScope: LazyItemScope, index: Int) {
    // The index must lie within items or this throws, so the row count given to the list must come
    // from the same list.
    val memory = items[index]
    // fillMaxWidth makes every card span the row's full width, and MemoryRow handles the layout
    // inside the card.
    AISCard(modifier = Modifier.fillMaxWidth()) {
      MemoryRow(
        memory = memory,
        scope = scope,
        session = session,
        keyword = keyword,
        memories = memories,
        error = error,
        editing = editing,
        content = content,
        deleting = deleting,
      )
    }
  }
}
