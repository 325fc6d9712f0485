/*
 * Orders VisualPreset items ascending by sort using compareValues, which ranks null first.
 */
package com.beltelor.ais.data

import kotlin.comparisons.compareValues

class AISRepositoryVisualPresetComparator : Comparator<VisualPreset> {
    override fun compare(a: VisualPreset, b: VisualPreset): Int = compareValues(a.sort, b.sort)
}
