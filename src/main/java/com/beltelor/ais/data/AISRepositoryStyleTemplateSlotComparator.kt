/*
 * Orders TemplateImageSlot items ascending by sort using compareValues, which ranks null first.
 */
package com.beltelor.ais.data

import kotlin.comparisons.compareValues

class AISRepositoryStyleTemplateSlotComparator : Comparator<TemplateImageSlot> {
    override fun compare(a: TemplateImageSlot, b: TemplateImageSlot): Int = compareValues(a.sort, b.sort)
}
