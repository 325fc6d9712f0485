/*
 * Deletes image-related cache entries on an IO thread, then re-measures the cache so the displayed
 * size updates.
 */
package com.beltelor.ais.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun clearCacheAndMeasure(context: Context, cacheBytes: MutableState<Long>) {
  withContext(Dispatchers.IO) {
    // listFiles gives null when cacheDir is not a readable directory; then nothing is deleted, but
    // the size is still measured.
    val files: Array<File>? = context.cacheDir.listFiles()
    if (files != null) {
      var index: Int = 0

      while (true) {
        if (index >= files.size) {
          break
        }

        val file: File = files[index]
        // Matches top-level names case-insensitively; a folder named Image_Cache is removed with
        // all its contents, while other entries stay.
        if (file.name.contains("coil", ignoreCase = true)
          || file.name.contains("image", ignoreCase = true)
        ) {
          file.deleteRecursively()
        }

        ++index
      }
    }
  }

  measureCache(context, cacheBytes)
}
