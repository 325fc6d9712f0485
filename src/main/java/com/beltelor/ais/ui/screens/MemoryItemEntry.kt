package com.beltelor.ais.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.beltelor.ais.data.MemoryItem
import com.beltelor.ais.ui.components.AISCard
import kotlinx.coroutines.CoroutineScope

/**
 * Every row gets the same state holders, which are passed to MemoryItemContent unchanged.
 */
class MemoryItemEntry(
  private val items: List<MemoryItem>,
  private val scope: CoroutineScope,
  private val session: State<*>,
  private val keyword: MutableState<*>,
  private val memories: MutableState<*>,
  private val error: MutableState<*>,
  private val editing: MutableState<*>,
  private val content: MutableState<*>,
  private val deleting: MutableState<*>,
) {
  @Composable
  fun Item(scope: LazyItemScope, index: Int) {
    // Index must be valid for items; an out-of-range position throws here.
    val memory = items[index]
    AISCard(modifier = Modifier.fillMaxWidth()) {
      MemoryItemContent(
        memory = memory,
        scope = this@MemoryItemEntry.scope,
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
