/*
 * Runs notebooks of code cells on one shared local notebook server and checks two things: the
 * results the execution manager reports, and the cells written back to disk. The companion starts
 * the server once before all tests and stops it after them, so every test's notebook lives in the
 * same server folder. Each test goes through run. It writes a fresh notebook file, binds it to the
 * server and opens it on the EDT. It may append a cell, then runs all cells and saves before
 * reading the file back as JSON. run also leaves the opened editor in the editor field, which
 * later assertions read.
 */
package com.intellij.jupyter.core.executor

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.editor.outputs.text.TextOutputComponent
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.CommStorage
import com.intellij.jupyter.core.jupyter.helper.notebookFile
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.io.ByteArrayOutputStream
import java.io.OutputStream
import java.io.PrintStream
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Jobs 3 and 4: a notebook's cells run on a kernel of a configured Jupyter server, started here on 127.0.0.1, through the
 * project's settings, runtime service, execution queue and kernel client; outputs and counts are saved in the notebook.
 */
class RunCellsTest {
  /**
   * The server is created when the companion loads, so its folder, token and port are fixed before
   * startServer runs.
   */
  companion object {
    private val server = LocalNotebookServer("nb")
    private val dir: Path = server.dir

    /**
     * When the interpreter lacks the notebook modules, the assumption in start aborts every test
     * of this class.
     */
    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    /**
     * Only the server process is destroyed; nothing here removes its folder.
     */
    @AfterAll @JvmStatic
    fun stopServer() = server.stop()
  }

  @Test
  fun `runs all cells on a configured server, one inserted after the notebook opened too, and saves and shows their outputs`() {
    // System.err is teed: each byte still reaches the real stream and is also kept in logged, so
    // the last assertion can check what was printed while the cells ran.
    val err = System.err
    val logged = ByteArrayOutputStream()
    System.setErr(PrintStream(object : OutputStream() { override fun write(b: Int) { err.write(b); logged.write(b) } }, true))
    // The original stream comes back in finally even when run throws or times out; the notebook
    // starts with one cell, and a second is appended after it opens.
    val (results, cells) = try { run("print(6 * 7)", inserted = "[x * x for x in range(3)]") } finally { System.setErr(err) }
    // awaitAll keeps the order of the deferreds runCells returned, so index 0 is the original cell
    // and index 1 the inserted one.
    assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully, JupyterTaskExecutorResult.FinishedSuccessfully), results)
    // Counts 1 and 2 show both cells ran one after the other on one kernel.
    assertEquals(listOf(1, 2), cells.map { it["execution_count"].asInt() })
    assertEquals("stream", cells[0]["outputs"][0]["output_type"].asText())
    // print gives a stream output; text joins it whether nbformat stored it as one string or as a
    // list of lines.
    assertEquals("42\n", text(cells[0]["outputs"][0]["text"]))
    // A bare last expression gives an execute_result whose text/plain is the list's repr: squares
    // of 0, 1, 2 give [0, 1, 4].
    assertEquals("execute_result", cells[1]["outputs"][0]["output_type"].asText())
    assertEquals("[0, 1, 4]", text(cells[1]["outputs"][0]["data"]["text/plain"]))
    // the inserted cell's output reaches its editor cell as the component of the plug-in's text output factory
    lateinit var shown: List<Any?>
    // Inlay cells are read on the EDT; index 1 is the inserted cell, and each output is unwrapped
    // through its two component levels.
    SwingUtilities.invokeAndWait { shown = NotebookCellInlayManager.get(editor)!!.cells[1].outputs.outputs.map { it.component?.component } }
    // single fails unless the cell shows exactly one output; its strings are joined and trimmed
    // before comparing.
    assertEquals("[0, 1, 4]", (shown.single() as TextOutputComponent).currentData!!.strings.joinToString("").trim())
    // The whole log is the failure message, so a failing run shows what was printed.
    assertFalse("Error occurred during notifying listener" in logged.toString(), logged.toString())
  }

  @Test
  fun `a failing cell stops the cells queued after it`() {
    val (results, cells) = run("1 / 0", "print('not run')")
    assertTrue(results[0] is JupyterTaskExecutorResult.Failed, results.toString())
    // The cell after the failure is Aborted rather than run or Failed.
    assertEquals(JupyterTaskExecutorResult.Aborted, results[1])
    assertEquals("ZeroDivisionError", cells[0]["outputs"][0]["ename"].asText())
    // The aborted cell keeps the empty outputs array it was written with.
    assertEquals(0, cells[1]["outputs"].size())
  }

  @Test
  fun `interrupting the execution stops a running cell`() {
    // The hook runs after runCells has queued the cell and before awaitAll, while the 60 second
    // sleep keeps the kernel busy.
    val (results, _) = run("import time; time.sleep(60)") { manager, running ->
      // the kernel is busy once the cell's execution has started
      while (!manager.isKernelWorking()) delay(50)
      manager.interruptExecution()
      // The cell must end within 10 seconds, well before its sleep would, and not as a success.
      assertTrue(withTimeout(10_000) { running.single().await() } !is JupyterTaskExecutorResult.FinishedSuccessfully)
    }
    // awaitAll gives the same result again after the hook returns.
    assertTrue(results.single() !is JupyterTaskExecutorResult.FinishedSuccessfully, results.toString())
  }

  @Test
  fun `a comm the kernel opens and then closes is no longer stored as open`() {
    // The cell opens a comm on target 't', closes it and prints its id, so the test learns an id
    // the kernel used.
    val (_, cells) = run("from ipykernel.comm import Comm\nc = Comm(target_name='t')\nc.close()\nprint(c.comm_id)")
    // trim drops print's trailing newline.
    val commId = text(cells[0]["outputs"][0]["text"]).trim()
    // The storage of the last run's notebook must not still list the closed comm.
    assertFalse(CommStorage.getOrInit(editor.notebookFile).contains(commId), commId)
  }

  /**
   * nbformat stores text either as one string or as an array of lines; both become the same string
   * here.
   */
  private fun text(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText()

  /** The notebook editor of the last [run]. */
  private lateinit var editor: Editor

  /**
   * Runs a new notebook of code cells, and a cell [inserted] at its end once it is open, on the server through the execution
   * manager, and gives each cell's result and saved cell.
   */
  private fun run(
    vararg sources: String,
    inserted: String? = null,
    during: suspend (JupyterExecutionManager, List<CompletableDeferred<JupyterTaskExecutorResult>>) -> Unit = { _, _ -> },
  ): Pair<List<JupyterTaskExecutorResult>, List<JsonNode>> {
    // Each run gets a new file in the server folder, so tests never share a notebook.
    val path = Files.createTempFile(dir, "run", ".ipynb")
    // jackson writes each source as a JSON string literal, escaping quotes and newlines, as in the
    // comm test's multi-line source; cells get ids c0, c1 and so on.
    val cells = sources.mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // Binds the shared server's config to this file, so the file's execution manager connects
    // there.
    server.configureFor(file)
    lateinit var pointers: List<NotebookIntervalPointer>
    SwingUtilities.invokeAndWait {
      editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
      // The write action appends a new #%% cell at the document's end, after the cells the file
      // was opened with.
      inserted?.let { ApplicationManager.getApplication().runWriteAction { editor.document.insertString(editor.document.textLength, "\n#%%\n$it") } }
      // Pointers are taken after the insert, so the inserted cell is among them.
      pointers = getAllIntervalPointers(editor)
    }
    val results = runBlocking {
      // 25 seconds bound the whole run including the hook; past that, withTimeout cancels and
      // throws.
      withTimeout(25_000) {
        val manager = JupyterExecutionManager.getInstance(project, file)
        val running = manager.runCells(pointers)
        during(manager, running)
        running.awaitAll()
      }
    }
    // Saving puts the outputs and counts on disk before the file is read back.
    SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    return results to jackson.readTree(Files.readString(path))["cells"].toList()
  }
}
