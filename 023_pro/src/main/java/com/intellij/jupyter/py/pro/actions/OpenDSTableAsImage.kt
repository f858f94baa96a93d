/*
 * Shows a data-science table as an image, but only for tables whose columns are all numeric or
 * untyped and whose table type is in a fixed set. `update` checks a registry flag first, then the
 * column types, then the table type. `actionPerformed` needs both a project and a table from the
 * event context. It builds a debug value in the background, opens it as an image and then logs the
 * invocation.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.py.pro.statistics.ShowAsImageCollector
import com.intellij.jupyter.py.pro.utils.defineObjectType
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.util.registry.Registry
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import com.intellij.scientific.tables.utils.launchBackground

class OpenDSTableAsImage : JupyterShowAsImageAction(), ActionRemoteBehaviorSpecification.Frontend {
  companion object {
    /**
     * These are compared with `dataFrameInfo.tableType.name`. A null name is never contained, so
     * `isSupportedTableType(null)` is false.
     */
    private val SUPPORTED_TABLE_TYPES =
      setOf("NUMPY_ARRAY", "EAGER_TENSOR", "RESOURCE_VARIABLE", "SPARSE_TENSOR", "TORCH_TENSOR")

    fun isSupportedTableType(tableType: String?): Boolean {
      return SUPPORTED_TABLE_TYPES.contains(tableType)
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    // If `createTableDebugValue` yields null, no image is opened and nothing is logged.
    launchBackground {
      val value = table.createTableDebugValue(project) ?: return@launchBackground
      val objectType = defineObjectType(value)
      computeAndOpenImage(value, project)
      // This is logged only after `computeAndOpenImage` returns, using the type computed
      // beforehand.
      ShowAsImageCollector.logShowAsImageInvoked("JupyterOutputButton", objectType)
    }
  }

  override fun update(e: AnActionEvent) {
    val showViewAsImage = Registry.`is`("actions.show.as.image.visibility")
    if (!showViewAsImage) {
      e.presentation.isVisible = false
      return
    }
    // Without a table in the context, the presentation is left unchanged.
    val table = e.getData(DS_TABLE_DATA_KEY) ?: return
    val tableColumnTypes = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.columnTypes
    // Columns with an unknown (null) type are treated as numeric
    val isNumeric = tableColumnTypes?.all {
      it?.contains("int") == true || it?.contains("float") == true || it?.contains("bool") == true || it == null
    }
    if (isNumeric == true) {
      val tableType = table.tableDataRetrieverFromDataSource?.dataFrameInfo?.tableType?.name
      e.presentation.setEnabledAndVisible(isSupportedTableType(tableType))
    }
    else {
      e.presentation.isVisible = false
    }
  }

}
