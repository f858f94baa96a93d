package com.intellij.jupyter.py.pro.actions

import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.py.jupyterConsole.JupyterConsoleService
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Job 16: "execute selection in console", as plugin.xml registers it, opens the Jupyter console of a notebook whose kernel
 * runs on a configured server (started here on 127.0.0.1, as in RunCellsTest) and runs the selected line there.
 */
class ConsoleTest {
  companion object {
    private val server = LocalNotebookServer("nb")
    private val dir: Path = server.dir

    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()
  }

  @Test
  fun `a selected line executed in the console prints its output there`() {
    // the host's registry key that offers the console attached to a notebook's kernel
    System.setProperty("jupyter.console.attached.to.kernel.action", "true")
    val path = dir.resolve("console.ipynb")
    // The first cell binds x; the second is the line to run in the console, and 6*7 prints 42.
    val cells = listOf("x = 6", "print(6*7)").mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    server.configureFor(file)
    lateinit var fileEditor: TextEditor
    SwingUtilities.invokeAndWait { fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor }
    val editor: Editor = fileEditor.editor
    // the notebook's kernel runs: its first cell
    runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(getAllIntervalPointers(editor).take(1)).awaitAll() } }

    SwingUtilities.invokeAndWait {
      // Offset of the second cell's source within the whole notebook document.
      val start = editor.document.text.indexOf("print(6*7)")
      editor.caretModel.moveToOffset(start)
      // The selection covers exactly "print(6*7)", ten characters from start.
      editor.selectionModel.setSelection(start, start + "print(6*7)".length)
      val context = notebookEditorContext(project, file, fileEditor)
      val action = ActionManager.getInstance().getAction("JupyterExecuteSelectedTextInConsoleAction")
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      // Checking enabled first makes a disabled action fail here rather than later as a polling
      // timeout.
      assertEquals(true, event.presentation.isEnabled)
      action.actionPerformed(event)
    }

    val notebook = BackedNotebookVirtualFile.takeIfBacked(file)!!
    var outputs = emptyList<String>()
    var saved = ""
    // Polls up to 200 times, 100 ms apart, about 20 s in all.
    for (attempt in 1..200) {
      val console = service<JupyterConsoleService>().getConsoleViewForNotebook(notebook)?.consoleNotebookFile
      if (console != null) {
        // The console's outputs are read from its file on disk, so open documents are saved first.
        SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
        saved = Files.readString(console.originFile.toNioPath())
        // Only stream outputs count. Their text may be one string or an array of strings, which is
        // joined, e.g. ["4", "2\n"] gives "42\n".
        outputs = jackson.readTree(saved)["cells"].flatMap { it["outputs"] ?: emptyList() }
          .filter { it["output_type"].asText() == "stream" }.map { o -> o["text"].let { if (it.isArray) it.joinToString("") { t -> t.asText() } else it.asText() } }
        // Stops as soon as the expected output appears.
        if ("42\n" in outputs) break
      }
      Thread.sleep(100)
    }
    // On failure the message shows the console file as last saved.
    assertTrue("42\n" in outputs, saved)
  }
}
