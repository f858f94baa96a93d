/*
 * Orders debugger variables for the Jupyter variables view using the project's saved sorting
 * settings. The sort method builds a case-insensitive comparator from the chosen key. When the
 * tabular-first flag is set, it adds a check in front that moves values recognised by
 * isTabularValue ahead of all others.
 */
package com.intellij.jupyter.py.variables.toolwindow

import com.intellij.jupyter.py.variables.toolwindow.JupyterVarsSortingSettings.SortBy
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.values.DataFrameDebugValue

object JupyterVarsSorter {
  fun sort(
    values: List<PyDebugValue>,
    project: Project,
  ): List<PyDebugValue> {
    val sortingSettings = project.service<JupyterVarsSortingSettings>()
    val baseTypeComparator: Comparator<PyDebugValue> = when (sortingSettings.sortBy) {
      SortBy.VARIABLE_NAME -> compareBy { it.visibleName.lowercase() }
      // A null type compares as an empty string, so untyped values come before typed ones; equal
      // types fall back to the lowercased visible name.
      SortBy.VARIABLE_TYPE -> compareBy<PyDebugValue> { (it.type ?: "").lowercase() }.thenBy { it.visibleName.lowercase() }
    }
    val comparator = if (sortingSettings.areDataframesOnTop) {
      // Sorting descending on a Boolean puts true first, so a DataFrame named z comes before an
      // int named a.
      compareByDescending<PyDebugValue> { isTabularValue(it) }.then(baseTypeComparator)
    }
    else {
      baseTypeComparator
    }
    // sortedWith returns a new list and is stable, so the input is left unchanged and values with
    // equal keys keep their incoming order.
    return values.sortedWith(
      comparator
    )
  }

  private fun isTabularValue(value: PyDebugValue): Boolean {
    val typeNames = setOf(
      "DataFrame",
      "Series",
      "GeoDataFrame",
      "GeoSeries",
      "Dataset",
      "ndarray",
      "recarray",
      "EagerTensor",
      "ResourceVariable",
      "SparseTensor",
      "Tensor",
      "Image",
      "PngImageFile",
      "JpegImageFile",
      "Figure",
    )

    // Names are matched exactly and case-sensitively against the value's type string.
    return value is DataFrameDebugValue || value.type in typeNames
  }
}
