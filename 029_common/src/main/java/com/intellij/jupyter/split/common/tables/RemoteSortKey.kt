/*
 * Serializable sort key: a column index and a Swing `SortOrder`, convertible to
 * `RowSorter.SortKey`.
 */
package com.intellij.jupyter.split.common.tables

import javax.swing.RowSorter
import javax.swing.SortOrder
import kotlinx.serialization.Serializable

@Serializable
data class RemoteSortKey(val column: Int, val sortOrder: SortOrder) {
  fun toSortKey(): RowSorter.SortKey = RowSorter.SortKey(
    column, sortOrder
  )
}
