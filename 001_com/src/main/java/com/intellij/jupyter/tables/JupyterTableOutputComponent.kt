/*
 * Hosts a notebook cell's table output as a transparent, focusable Swing panel in the editor.
 * addData hands the table to DSTableDataManager on an IO coroutine and keeps the returned dataId.
 * getDimensionText uses that id to query the manager, and cleanCurrentData uses it to remove the
 * table. After dispose, addData does nothing.
 */
package com.intellij.jupyter.tables

import com.intellij.jupyter.core.jupyter.JupyterConsoleUtil
import com.intellij.jupyter.core.jupyter.helper.getNotebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.util.Disposer
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.api.DSTableOutputData
import com.intellij.scientific.tables.api.DataId
import com.intellij.scientific.tables.editor.DEFAULT_EDITOR_TAB_NAME
import com.intellij.scientific.tables.panel.JUPYTER_CONSOLE_CONTEXT_KEY
import com.intellij.scientific.tables.utils.launchIO
import com.intellij.util.cancelOnDispose
import java.awt.BorderLayout
import java.awt.event.ContainerListener
import javax.swing.JPanel

class JupyterTableOutputComponent(val editor: EditorImpl) : JPanel(BorderLayout()), Disposable, UiDataProvider {

  /**
   * Assigned inside the IO coroutine, so it stays null until registration finishes, and again
   * after cleanup.
   */
  private var dataId: DataId? = null
  private var disposed = false
  var dataKey: JupyterTableOutputDataKey? = null

  var isEmpty = true

  init {
    isOpaque = false
    isFocusable = true
  }

  /**
   * Removes any table already shown before registering the new one. Returns early if the component
   * is disposed or if no project or notebook file is found. The coroutine is cancelled when this
   * component is disposed.
   */
  fun addData(editor: EditorImpl, newData: JupyterTableOutputDataKey, isDynamicTable: Boolean, containerListener: ContainerListener) {
    if (disposed) return
    val project = editor.project ?: return
    val notebookFile = editor.getNotebookFileOrNull() ?: return

    dataKey = newData
    dataId?.also {
      cleanCurrentData()
    }

    val executionCount = newData.executionCount
    // For example, execution count 5 in "analysis.ipynb" gives the tab "analysis: Out 5". With no
    // count, the default tab name is used.
    val outName = executionCount?.let { "Out $executionCount" } ?: DEFAULT_EDITOR_TAB_NAME
    val editorTabName = notebookFile.file.nameWithoutExtension + ": " + outName
    // Set before the async work, so it is false even if the cell lookup below fails.
    isEmpty = false
    launchIO {
      // If no cell exists at cellOrdinal, nothing is registered and dataId stays null.
      val editorCell = NotebookCellInlayManager.get(editor)?.getCell(newData.cellOrdinal) ?: return@launchIO
      // The lambda reads the cell's interval each time it is called, so it follows later edits.
      val panelInfo = JupyterInlayPanelInfo(this@JupyterTableOutputComponent, editor, { editorCell.interval.lines }, false, false, false, false)
      // Ties the panel's lifetime to this component.
      Disposer.register(this@JupyterTableOutputComponent, panelInfo)

      panelInfo.mainPanel.addContainerListener(containerListener)

      val commandExecutor = JupyterTableCommandExecutorFactory.getJupyterTableCommandExecutor(
        project, notebookFile, editorCell.intervalPointer, editor
      )
      // No variable name is passed when the output has no execution count.
      val varName = executionCount?.let { executionNumber ->
        JupyterTableCommandExecutor.getContentName(executionNumber)
      }
      val outputData = DSTableOutputData(varName, editorTabName, newData.data, newData.dataType)

      dataId = DSTableDataManager.getInstance(project).addNewTableData(
        project = project,
        commandExecutor = commandExecutor,
        tableOutputData = outputData,
        tableOutputUi = panelInfo,
        isDynamicTable = isDynamicTable
      )
    }.cancelOnDispose(this)
  }

  /**
   * Returns null until the table is registered, or if the editor has no project.
   */
  fun getDimensionText(): String? {
    val project = editor.project ?: return null
    val dataId = dataId ?: return null
    return DSTableDataManager.getInstance(project).getDimensionText(dataId)
  }

  /**
   * The manager entry is removed only when a project is available, but the id is cleared in every
   * case.
   */
  private fun cleanCurrentData() {
    dataId?.also { id ->
      editor.project?.also { project ->
        DSTableDataManager.getInstance(project).removeData(id)
      }
    }
    dataId = null
  }

  override fun dispose() {
    cleanCurrentData()
    disposed = true
  }

  override fun uiDataSnapshot(sink: DataSink) {
    // Puts a null editor into this panel's data context.
    sink.setNull(CommonDataKeys.EDITOR)
    sink[JUPYTER_CONSOLE_CONTEXT_KEY] = JupyterConsoleUtil.isJupyterConsoleView(editor)
  }
}
