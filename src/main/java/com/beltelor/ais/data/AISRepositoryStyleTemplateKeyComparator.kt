/*
 * Orders TemplateTextField items ascending by key using compareValues, which ranks null first.
 */
package com.beltelor.ais.data

import kotlin.comparisons.compareValues

class AISRepositoryStyleTemplateKeyComparator : Comparator<TemplateTextField> {
    override fun compare(a: TemplateTextField, b: TemplateTextField): Int = compareValues(a.key, b.key)
}
