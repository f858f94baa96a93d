/*
 * When the lookup holds a prioritized element wrapping a Jupyter magic item, typing '%' is added
 * to the prefix. Otherwise the filter returns null and leaves the decision to other filters.
 */
package com.intellij.jupyter.py.editor.completion

import com.intellij.codeInsight.completion.PrioritizedLookupElement
import com.intellij.codeInsight.lookup.CharFilter
import com.intellij.codeInsight.lookup.Lookup

class JupyterMagicCharFilter: CharFilter() {
  override fun acceptChar(c: Char, prefixLength: Int, lookup: Lookup?): Result? {
    if (lookup == null) return null
    val items = lookup.items ?: return null
    val magicLookup = items.firstOrNull { it is PrioritizedLookupElement<*> && it.delegate is JupyterMagicLookupElement } ?: return null

    if (c == '%') return Result.ADD_TO_PREFIX
    return null
  }
}
