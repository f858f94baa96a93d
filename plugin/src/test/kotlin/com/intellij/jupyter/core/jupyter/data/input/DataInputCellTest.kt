package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorProvider
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.helper.notebookFileOrNull
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Test

/**
 * Job 7: data input cells. Inserting one is a feature of one product of the host, and this host is not it, so the
 * registered "select file and insert data input cell" action is not offered; a notebook saved with a data input cell
 * (a code cell with its generated code and metadata) still opens as one, and the task executor plugin.xml registers
 * turns it into the code that loads its file, queued as the child task of its run.
 */
class DataInputCellTest {
  @Test
  fun `a data input cell made for a chosen CSV file queues the code that loads it`() {
    // The hyphen in the file name becomes an underscore in the variable name.
    val (saved, code) = runDataInputCell("sales-2024.csv", createFile = true)
    assertEquals(listOf("code", "code"), saved.map { it["cell_type"].asText() })
    assertEquals("sales-2024.csv", saved[1]["metadata"]["import_data_from_file"]["file_name"].asText())
    assertEquals("import pandas as pd\nsales_2024 = pd.read_csv('sales-2024.csv')\nsales_2024", code)
  }

  @Test
  fun `a data input cell whose file is gone queues code that raises the error`() {
    // With the file gone, the queued code raises FileNotFoundError naming the file instead of
    // loading it.
    val (_, code) = runDataInputCell("gone.csv", createFile = false)
    assertEquals("raise FileNotFoundError(\"unknown file 'gone.csv'\")", code)
  }

  /** Opens a notebook saved with a data input cell for the file below a code cell, checks the insert action is not offered, saves, and runs the cell's task executor; the saved cells and the child task's code. */
  private fun runDataInputCell(fileName: String, createFile: Boolean): Pair<List<com.fasterxml.jackson.databind.JsonNode>, String> {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("data.ipynb")
    // Cell "d" is the data input cell: import_data_from_file metadata plus its generated code. The
    // variable is the name before the first dot, with '-' replaced by '_'; for example,
    // "sales-2024.csv" gives "sales_2024".
    Files.writeString(path, """
      {"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]},
                 {"cell_type": "code", "execution_count": null, "id": "d", "outputs": [],
                  "metadata": {"import_data_from_file": {"file_name": "$fileName", "variable_name": "${fileName.substringBefore('.').replace('-', '_')}"}},
                  "source": ["import pandas as pd\n", "${fileName.substringBefore('.').replace('-', '_')} = pd.read_csv('$fileName')\n", "${fileName.substringBefore('.').replace('-', '_')}"]}],
       "metadata": {"kernelspec": {"display_name": "Python 3", "language": "python", "name": "python3"}, "language_info": {"name": "python"}},
       "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    val dataPath: Path = dir.resolve(fileName)
    Files.writeString(dataPath, "a,b\n1,2\n")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    // Deleted after the refresh, so the file is missing from disk when the executor runs.
    if (!createFile) Files.delete(dataPath)
    val project = ProjectImpl(dir)
    lateinit var editor: EditorImpl
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      editor = fileEditor.editor as EditorImpl
      // Gives the action the same data it gets in the notebook editor.
      val context = notebookEditorContext(project, file, fileEditor)
      val action = ActionManager.getInstance().getAction("NotebookSelectFileAndInsertDataInputCellAction")
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      // This host is not the product that offers the insert action, so update leaves it disabled.
      assertFalse(event.presentation.isEnabled)
      // Saved on the event dispatch thread. The saved file shows whether the data input cell kept
      // its type and metadata.
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    val saved = jackson.readTree(Files.readString(path))["cells"].toList()
    // Interval 1 is the data input cell; interval 0 is "x = 1".
    val interval = NotebookCellLines.get(editor).intervals[1]
    val pointer = NotebookIntervalPointerFactory.get(editor).create(interval)
    // Null means no task executor applies, and !! then fails the test.
    val tasks = JupyterTaskExecutorProvider.createTasksIfApplicable(project, editor.notebookFileOrNull!!, editor.document, pointer)!!
    // A result that is not FinishedSuccessfully fails the cast. Its single child task carries the
    // queued code.
    val result = runBlocking { JupyterTaskExecutorProvider.executeIfApplicable(tasks.single()) } as JupyterTaskExecutorResult.FinishedSuccessfully
    return saved to result.childTasks.single().source.get()
  }
}
