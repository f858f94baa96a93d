package com.intellij.jupyter.split.frontend

import com.fasterxml.jackson.databind.node.TextNode
import com.intellij.jupyter.core.executor.JupyterExecutionState
import com.intellij.jupyter.core.executor.info.JupyterExecutionStateImpl
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionStatus
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterTextOutputDataKey
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.jupyter.split.common.CellOutputsData
import com.intellij.jupyter.split.common.utils.JupyterRemoteOutputsUtils
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.ui.ProgressStatus
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.editorId
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.jetbrains.rd.ide.model.RdDocumentVersion
import com.jetbrains.rdclient.document.getDocumentSynchronizer
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/**
 * Job 21: in one process, the backend's outputs API (registered by plugin.xml's remote API provider) feeds the frontend's
 * outputs service, and the frontend's metadata updater reaches the backend's notebook through the metadata API.
 */
class SplitOutputsTest {
  @Test
  fun `an output set on the backend reaches the frontend cell, a metadata change on the frontend reaches the backend`() {
    val editor = openNotebook()
    val notebook = editor.notebookFileOrNull!!.notebook
    val frontCell = NotebookCellInlayManager.get(editor)!!.getCell(0)!!
    // The editor made the cell's outputs when it opened; the backend's outputs come on top of those.
    val openedStamp = frontCell.outputsStamp.get()
    // The frontend subscribes to the backend's result and status flows and asks for the editor's outputs.
    RemoteOutputsUpdaterFrontService.getInstance().onEditorCreated(editor)
    // The backend's first answer, the editor's outputs so far (none), has reached the frontend cell: from here on the
    // backend watches the notebook, and the frontend cell's outputs are only those the backend sends.
    waitFor { frontCell.outputsStamp.get().takeIf { it > openedStamp } }
    // The backend's first answer carries no outputs, so the frontend cell has none.
    assertEquals(emptyList<Any>(), frontCell.outputs.dataKeys)
    // Backend: a stream output arrives in the cell, and the notebook tells its output listeners.
    SwingUtilities.invokeAndWait {
      // Adding the output alone tells no one; outputUpdated below is what informs the listeners.
      notebook.getCell(0).outputs!!.createStreamOutput("stdout", listOf("hello from the backend\n"))
      // Count 7 is what the frontend's execution status must show afterwards.
      notebook.getCell(0).executionCount = 7
      notebook.outputUpdated(NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0]))
    }
    val text = waitFor { frontCell.outputs.dataKeys.filterIsInstance<JupyterTextOutputDataKey>().firstOrNull() }
    assertEquals("hello from the backend\n", text.strings.joinToString(""))
    assertEquals(7, waitFor { frontCell.executionStatus.get().count })
    // Backend: the cell starts running; its execution state tells the notebook, and the status reaches the frontend.
    val notebookFile = editor.notebookFileOrNull!!
    val state = JupyterExecutionState.getInstance(editor.project!!, notebookFile) as JupyterExecutionStateImpl
    SwingUtilities.invokeAndWait { state.executionStarted(NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])) }
    assertEquals(ProgressStatus.RUNNING, waitFor { frontCell.executionStatus.get().status })

    // Frontend: the thin client's metadata updater sends a cell's metadata change; the backend sets it on its cell.
    // (The stand-in host is one process with one notebook, so the change is not made locally first.)
    RemoteMetadataUpdaterHandler().setMetadata(notebook.getCell(0), "origin", TextNode("frontend"))
    assertEquals("frontend", waitFor { notebook.getCell(0).getMetadata("origin") }.asText())
  }

  @Test
  fun `the end of a cell's execution reaches the frontend`() {
    val editor = openNotebook("split-stop")
    val frontCell = NotebookCellInlayManager.get(editor)!!.getCell(0)!!
    val openedStamp = frontCell.outputsStamp.get()
    RemoteOutputsUpdaterFrontService.getInstance().onEditorCreated(editor)
    // Waiting for the backend's first answer before changing the state, as in the first test.
    waitFor { frontCell.outputsStamp.get().takeIf { it > openedStamp } }
    val state = JupyterExecutionState.getInstance(editor.project!!, editor.notebookFileOrNull!!) as JupyterExecutionStateImpl
    val pointer = NotebookIntervalPointerFactory.get(editor).create(NotebookCellLines.get(editor).intervals[0])
    // Start and stop run in one event-thread task, so the frontend may still see RUNNING first.
    SwingUtilities.invokeAndWait { state.executionStarted(pointer); state.executionStopped(pointer, JupyterExecutionStatus.OK) }
    // RUNNING counts as nothing arrived yet; only the following status is checked.
    assertEquals(ProgressStatus.STOPPED_OK, waitFor { frontCell.executionStatus.get().status.takeIf { it != ProgressStatus.RUNNING } })
  }

  @Test
  fun `an output for a newer document is applied once the frontend's document catches up`() {
    val editor = openNotebook("split-later")
    val service = RemoteOutputsUpdaterFrontService.getInstance()
    // As the frontend editor handler does: postponed updates are retried on each change of the document.
    JupyterFrontendDocumentSynchronizerService.getInstance(editor.project!!).addListener(editor) { service.updatePostponed(editor) }
    val outputs = JupyterRemoteOutputsUtils.encodeToJsonElementList(listOf(JupyterTextOutputDataKey(listOf("later"), null, true)))
    // One version ahead of the frontend's document, so the update cannot be applied yet.
    val newerVersion = (editor.document.getDocumentSynchronizer(editor.project!!)!!.version as RdDocumentVersion).value + 1
    service.updateResult(CellOutputsData(editor.editorId(), 0, newerVersion, outputs, emptyList()))
    val cell = NotebookCellInlayManager.get(editor)!!.getCell(0)!!
    // A fixed pause gives an update time to show up wrongly; empty outputs afterwards mean it was
    // postponed.
    Thread.sleep(300)
    assertEquals(emptyList<Any>(), cell.outputs.dataKeys)
    // The backend's edit reaches the frontend's document.
    SwingUtilities.invokeAndWait {
      // Any edit changes the document, which runs the listener above and retries the postponed
      // update.
      ApplicationManager.getApplication().runWriteAction { editor.document.insertString(editor.document.textLength, " ") }
    }
    assertEquals(listOf("later"), waitFor { cell.outputs.dataKeys.filterIsInstance<JupyterTextOutputDataKey>().firstOrNull() }.strings)
  }

  /**
   * Evaluates value on the event thread every 50 ms. Null means not yet; after 10 s it throws.
   */
  private fun <T : Any> waitFor(value: () -> T?): T {
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
      var result: T? = null
      SwingUtilities.invokeAndWait { result = value() }
      result?.let { return it }
      Thread.sleep(50)
    }
    error("Nothing arrived in 10 s")
  }

  private fun openNotebook(cellId: String = "split-out"): Editor {
    // Each test gets its own directory, notebook and project.
    val dir = Files.createTempDirectory("split")
    val path = dir.resolve("split.ipynb")
    Files.writeString(path, """
      {"cells": [{"cell_type": "code", "execution_count": null, "id": "$cellId", "metadata": {}, "outputs": [], "source": ["print('hi')"]}],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    lateinit var editor: Editor
    SwingUtilities.invokeAndWait {
      editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
    }
    return editor
  }
}
