/*
 * Hosts one table output inside a notebook editor as a Swing panel. addData stores the key and
 * drops any table already registered. It derives content and tab names from the execution count,
 * then builds the inlay panel info and a command executor on a pooled thread. It registers them
 * with the project's DSTableDataManager and keeps the returned id, which getDimensionText and
 * cleanCurrentData use. dispose removes the data and sets a flag that a pending background task
 * checks before registering.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.DataId
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.editor.DEFAULT_EDITOR_TAB_NAME
import java.awt.BorderLayout
import java.awt.event.ContainerListener
import javax.swing.JPanel

class JupyterTableOutputComponent(val editor: EditorImpl) : JPanel(BorderLayout()), Disposable, UiDataProvider {

  /**
   * Id returned by the table data manager; null until the background registration finishes, and
   * again after cleanup.
   */
  private var dataId: DataId? = null
  var dataKey: JupyterTableOutputDataKey? = null
  private var disposed = false

  var isEmpty = true

  init {
    isOpaque = false
    isFocusable = true
  }

  fun addData(
    editor: EditorImpl,
    newData: JupyterTableOutputDataKey,
    isDynamicTable: Boolean,
    isLastComponent: Boolean,
    containerListener: ContainerListener,
  ) {
    val project = editor.project ?: return
    val virtualFile = editor.virtualFile ?: return
    // Returns with no change unless the editor has a project and a notebook-backed file.
    val backedNotebookVirtualFile = BackedNotebookVirtualFile.takeIfBacked(virtualFile) ?: return
    this.dataKey = newData

    // Removes the earlier registration, so the panel holds at most one table id.
    if (dataId != null) {
      cleanCurrentData()
    }

    // The key's execution count takes priority over the cell's current one. A count of 3 gives the
    // tab name "Out 3"; a null count gives DEFAULT_EDITOR_TAB_NAME and a null contentName.
    val executionCount = newData.executionCount ?: backedNotebookVirtualFile.notebook.getCell(newData.cellOrdinal).executionCount

    val contentName = executionCount?.let { JupyterTableCommandExecutor.getContentName(it) }
    val containerTabName = executionCount?.let { "Out $it" } ?: DEFAULT_EDITOR_TAB_NAME

    val outputName = "${backedNotebookVirtualFile.file.nameWithoutExtension}: $containerTabName"

    // Set before the pooled task runs, so it stays false even if that task returns early.
    isEmpty = false

    // dataId is assigned asynchronously, so getDimensionText can still return null right after
    // addData.
    ApplicationManager.getApplication().executeOnPooledThread {
      if (disposed) return@executeOnPooledThread
      val notebookCellInlayManager = NotebookCellInlayManager.get(editor) ?: return@executeOnPooledThread
      val cell = notebookCellInlayManager.getCell(newData.cellOrdinal) ?: return@executeOnPooledThread
      val panelInfo = JupyterInlayPanelInfo(
        mainPanel = this,
        editor = editor,
        cellLinesIntervalSupplier = { cell.interval.lines },
      )
      panelInfo.mainPanel.addContainerListener(containerListener)
      val commandExecutor = JupyterTableCommandExecutor(
        project,
        backedNotebookVirtualFile,
        cell.intervalPointer,
        editor,
      )

      dataId = DSTableDataManager.getInstance(project)
        .addNewTableData(
          project,
          commandExecutor,
          DSTableOutputData(contentName, outputName, newData.data, newData.dataType),
          panelInfo,
          isDynamicTable,
        )
    }
  }

  fun getDimensionText(): String? {
    val project = editor.project ?: return null
    val dataId = dataId ?: return null
    return DSTableDataManager.getInstance(project).getDimensionText(dataId)
  }

  private fun cleanCurrentData() {
    dataId?.let {
      editor.project?.let { project ->
        DSTableDataManager.getInstance(project).removeData(it)
      }
    }
    // The id is cleared even when there is no project to remove it from.
    dataId = null
  }

  override fun dispose() {
    cleanCurrentData()
    disposed = true
  }

  /**
   * Reports null for the editor, host editor and injected editor keys from this component.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    sink.setNull(CommonDataKeys.EDITOR)
    sink.setNull(CommonDataKeys.HOST_EDITOR)
    sink.setNull(InjectedDataKeys.EDITOR)
  }
}
