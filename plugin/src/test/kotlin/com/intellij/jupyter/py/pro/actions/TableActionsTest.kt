/*
 * Runs a two-cell notebook once on a local Jupyter server, turns each cell's table output into a
 * table output component, and then drives the open-in-new-tab and view-as-image actions on the
 * tables that the host's table manager registers. The first cell installs a formatter that shows
 * every numpy array as a data resource, so both cells' arrays arrive as tables. Setup waits until
 * the manager holds both tables and stores them sorted by content name. All tests share the one
 * project, notebook and table list from the companion object, so runCells must finish before any
 * test runs.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.py.environment.stores.JupyterEnvironmentStore
import com.intellij.jupyter.tables.JupyterTableOutputComponent
import com.intellij.jupyter.tables.JupyterTableOutputDataKey
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.python.scientific.ui.PyPlotToolWindow
import com.intellij.scientific.tables.DSTableDataManager
import com.intellij.scientific.tables.panel.DSTable
import com.intellij.scientific.tables.panel.DS_TABLE_DATA_KEY
import java.awt.event.ContainerAdapter
import java.nio.file.Files
import javax.swing.JScrollPane
import javax.swing.JTable
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Job 18: the actions on a data frame's table output, "open in new tab" and "view as image", on a notebook whose cells ran on a
 * configured Jupyter server (the machine's, on 127.0.0.1, as in RunCellsTest). The frames are numpy arrays the cells display as data
 * resources (pandas-free); the tables are the ones the table output component registers with the host's table manager.
 */
class TableActionsTest {
  companion object {
    private val server = LocalNotebookServer("tables", "notebook", "ipykernel", "_pydevd_bundle", "numpy", "PIL")
    /**
     * Lazy, so it is first built in runCells, after the server has started and the application has
     * been fetched.
     */
    private val project by lazy { ProjectImpl(server.dir) }
    /**
     * Filled once by runCells: index 0 is the uint8 array of the first cell, and index 1 is the
     * string array of the second cell.
     */
    private val tables = mutableListOf<DSTable>()
    /**
     * Kept so that event can select the notebook editor again.
     */
    private lateinit var notebook: com.intellij.openapi.vfs.VirtualFile

    /**
     * One nbformat code cell; a fresh ObjectMapper writes the source as a JSON string, so the
     * quotes and newlines of the Python code are escaped.
     */
    private fun cell(id: String, source: String) =
      """{"cell_type": "code", "execution_count": null, "id": "$id", "metadata": {}, "outputs": [], "source": ${com.fasterxml.jackson.databind.ObjectMapper().writeValueAsString(source)}}"""

    @BeforeAll @JvmStatic
    fun runCells() {
      server.start()
      val path = server.dir.resolve("frames.ipynb")
      // trimIndent keeps the relative indentation that Python needs. data_resource makes an index
      // field plus one field per column; for [[0, 64, 128], [255, 32, 16]] the fields are index,
      // "0", "1" and "2", and the first row is {index: 0, "0": 0, "1": 64, "2": 128}. As the last
      // expression, the array is the cell's displayed result.
      Files.writeString(path, """{"cells": [${cell("gray", """
        import numpy as np
        def data_resource(a):
            fields = [{"name": "index", "type": "integer"}] + [{"name": str(j), "type": "any"} for j in range(a.shape[1])]
            rows = [dict(index=i, **{str(j): v.item() for j, v in enumerate(row)}) for i, row in enumerate(a)]
            return {"application/vnd.dataresource+json": {"schema": {"fields": fields, "primaryKey": ["index"]}, "data": rows}}
        get_ipython().display_formatter.mimebundle_formatter.for_type(np.ndarray, data_resource)
        np.array([[0, 64, 128], [255, 32, 16]], dtype=np.uint8)""".trimIndent())}, ${cell("names", "np.array([['ann', 'bob']])")}],
        "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
      ApplicationManager.getApplication()
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      notebook = file
      server.configureFor(file)
      lateinit var editor: EditorImpl
      SwingUtilities.invokeAndWait { editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl }
      // Runs every cell under a 25 s timeout; awaitAll returns the results in cell order.
      val results = runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(getAllIntervalPointers(editor)).awaitAll() } }
      // Both cells must succeed before their outputs are read.
      assertEquals(List(2) { JupyterTaskExecutorResult.FinishedSuccessfully }, results)
      // the variables view's refresh (its update on each run stays held by the edition check) puts the helpers on the kernel's path
      JupyterEnvironmentStore.getInstance(project).refreshEnv(BackedNotebookVirtualFile.takeBackend(file))
      // the cells' table outputs, as the notebook editor shows them: output keys from plugin.xml's extractors, in table output components
      SwingUtilities.invokeAndWait {
        // There is one interval per cell. firstNotNullOf takes the first extractor that handles
        // the interval and throws if none does, and single() requires exactly one table key.
        for (interval in NotebookCellLines.get(editor).intervals) {
          val key = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOf { it.extract(editor, interval) }
            .filterIsInstance<JupyterTableOutputDataKey>().single()
          JupyterTableOutputComponent(editor).addData(editor, key, isDynamicTable = true, isLastComponent = true, object : ContainerAdapter() {})
        }
      }
      val registered = DSTableDataManager.getInstance(project).tables
      // waitFor does not fail on timeout; if fewer than two tables are registered, the tests fail
      // later when they index into tables.
      waitFor { registered.size == 2 }
      // Sorting makes the order independent of registration order; the first test expects
      // tables[0] to be Out[1].
      tables += registered.values.sortedBy { it.outputData.contentName }.map { it.dsTable }
    }

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()

    /**
     * Polls every 50 ms for up to 15 s and returns silently either way, so the caller's next
     * assertion reports any failure.
     */
    private fun waitFor(condition: () -> Boolean) {
      val end = System.currentTimeMillis() + 15_000
      while (!condition() && System.currentTimeMillis() < end) Thread.sleep(50)
    }

    /** An action's event on the table, the notebook's editor selected (the actions find the notebook through the selected editor). */
    private fun event(id: String, table: DSTable): AnActionEvent {
      // Reopening the notebook makes it the selected editor again; an earlier test may have left a
      // data view tab selected.
      FileEditorManager.getInstance(project).openFile(notebook, true)
      val action = ActionManager.getInstance().getAction(id)
      // Only the project and the table go into the context; the notebook itself comes from the
      // selected editor.
      val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(DS_TABLE_DATA_KEY, table).build()
      // The template presentation is cloned, so update changes this event's presentation and not
      // the action's shared one.
      return AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
    }
  }

  @Test
  fun `open in new tab opens a data view whose table holds the output's rows`() {
    val table = tables[0]
    assertEquals("Out[1]", table.tableDataRetrieverFromDataSource!!.initialTableExpression)
    // offered in one product only (an edition check, in force here): the test enters at the file the action opens
    val event = event("Jupyter.OpenDSTableInNewTab", table)
    // update hides the action here, so the test calls the helper that the action uses to open its
    // file.
    ActionManager.getInstance().getAction("Jupyter.OpenDSTableInNewTab").update(event)
    assertFalse(event.presentation.isVisible)
    val file = OpenDSTableInNewTab.openInTabDataViewVirtualFile(project, table)!!
    assertEquals("Out[1]", file.valueName)
    val editor = FileEditorManager.getInstance(project).openEditor(OpenFileDescriptor(project, file), true).single()
    // The data view editor's component is a scroll pane whose view is the JTable.
    val model = ((editor.component as JScrollPane).viewport.view as JTable).model
    // Rows load asynchronously, so the test waits for both of them.
    waitFor { model.rowCount == 2 }
    val rows = (0 until model.rowCount).map { row -> (0 until model.columnCount).map { model.getValueAt(row, it) } }
    // The index column comes first, then the values as strings: row 0 is "0", "0", "64", "128".
    assertEquals(listOf(listOf("0", "0", "64", "128"), listOf("1", "255", "32", "16")), rows)
    assertEquals(rows, DSTableDataManager.getInstance(project).tables.values.single { it.dsTable == table }.rows)
  }

  @Test
  fun `view as image shows the array drawn as a figure of the plots tool window`() {
    // Set before update; the test relies on it for the action to be shown.
    System.setProperty("actions.show.as.image.visibility", "true")
    val action = ActionManager.getInstance().getAction("Jupyter.OpenDSTableAsImage")
    val event = event("Jupyter.OpenDSTableAsImage", tables[0])
    action.update(event)
    assertTrue(event.presentation.isEnabledAndVisible)
    action.actionPerformed(event)
    val plots = PyPlotToolWindow.getInstance(project)
    waitFor { plots.focusedFigure != null }
    val image = plots.focusedFigure!!.image
    // The width is the column count (3) and the height is the row count (2).
    assertEquals(3 to 2, image.width to image.height)
    // Sample it is read at x = it % 3, y = it / 3 in band 0, so the values follow the array row by
    // row: 0, 64, 128, then 255, 32, 16.
    assertEquals(listOf(0, 64, 128, 255, 32, 16), (0 until 6).map { image.raster.getSample(it % 3, it / 3, 0) })
    assertEquals("uint8", plots.focusedFigure!!.dataType)
  }

  @Test
  fun `view as image is not offered for a table of strings`() {
    System.setProperty("actions.show.as.image.visibility", "true")
    // an array of the kind the action draws, but of strings
    assertEquals("NUMPY_ARRAY", tables[1].tableDataRetrieverFromDataSource!!.dataFrameInfo!!.tableType!!.name)
    val event = event("Jupyter.OpenDSTableAsImage", tables[1])
    ActionManager.getInstance().getAction("Jupyter.OpenDSTableAsImage").update(event)
    assertFalse(event.presentation.isVisible)
  }
}
