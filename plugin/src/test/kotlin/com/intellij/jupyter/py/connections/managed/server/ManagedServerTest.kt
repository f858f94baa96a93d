/*
 * Runs real managed Jupyter servers from a two-cell notebook in a temporary directory, and skips
 * when the configured interpreter cannot import jupyter_server. Each test opens the notebook
 * through openNotebook. The data context it returns is used both to look up the file's managed
 * server info and, through action, to update or invoke the registered start and stop actions on
 * the UI thread. The tests cover three cases: a started server traced through its connection
 * parameters and its state after stop; a config whose bad port makes the server exit before it is
 * up; and a cell run that starts the server by itself. The first and third tests stop or detach
 * the info's server in a finally block.
 */
package com.intellij.jupyter.py.connections.managed.server

import com.intellij.ide.ProcessCloseConfirmation
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.notebookEditorContext
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.exceptions.JupyterManagedServerExited
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.jupyter.core.jupyter.server.JupyterManagedServerExecutionServiceProvider
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.URI
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Job 5: from a notebook of two cells, the registered start action runs its module's managed server, and the stop action ends it. */
class ManagedServerTest {
  /**
   * Taken from the python.interpreter system property, falling back to /usr/bin/python3.
   */
  private val python = System.getProperty("python.interpreter", "/usr/bin/python3")
  /**
   * Resolved to its real path because the first test compares it for equality with the workspace
   * root path that the server's parameters report.
   */
  private val dir = Files.createTempDirectory("managed").toRealPath()
  /**
   * Lazy, so the notebook is written and looked up only once a test first reads file, which in
   * openNotebook happens after the interpreter check.
   */
  private val file by lazy {
    Files.writeString(dir.resolve("two.ipynb"), """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["print(6 * 7)"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    LocalFileSystem.getInstance().refreshAndFindFileByNioFile(dir.resolve("two.ipynb"))!!
  }

  /** The data context of the two-cell notebook opened in its editor, as actions get it. */
  private fun openNotebook(): DataContext {
    // A non-zero exit of the import marks the test skipped rather than failed.
    assumeTrue(ProcessBuilder(python, "-c", "import jupyter_server").start().waitFor() == 0, "$python lacks jupyter_server")
    val project = ProjectImpl(dir)
    lateinit var context: DataContext
    SwingUtilities.invokeAndWait {
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      context = notebookEditorContext(project, file, fileEditor)
    }
    return context
  }

  @Test
  fun `the start action runs the notebook's managed server on 127·0·0·1 with a token, the stop action ends it`() {
    val context = openNotebook()
    val info = context.getManagedInfoByFile()!!
    val servers = JupyterManagedServerExecutionServiceProvider.getInstance()
    try {
      assertTrue(action("JupyterStartServerAction", context))
      val execution = servers.getManaged(info)!!
      // Waits at most 30 s for the server's connection parameters; withTimeout throws if they
      // don't arrive.
      val parameters = runBlocking { withTimeout(30_000) { execution.connectionDeferred.await() } }
      val base = parameters.httpParams.baseUrl.toString().removeSuffix("/")
      assertEquals("127.0.0.1", parameters.httpParams.baseUrl.host)
      assertEquals(dir, parameters.localWorkspaceRootPath)
      // The token is what follows "token=" in the query. The /api call below is made without it
      // and only needs to answer with a version, while the contents listing sends it and must show
      // two.ipynb.
      val token = parameters.httpParams.toURI().query.substringAfter("token=")
      assertTrue(URI("$base/api").toURL().readText().contains("\"version\""))
      assertTrue(URI("$base/api/contents?token=$token").toURL().readText().contains("\"two.ipynb\""))

      assertTrue(action("JupyterStopServerAction", context))
      // Polls up to 100 times at 100 ms, about 10 s in all; the assertion that follows reports a
      // server that did not finish.
      for (attempt in 1..100) if (!execution.state.isFinished) Thread.sleep(100)
      assertTrue(execution.state.isFinished)
      assertTrue(runCatching { URI("$base/api").toURL().readText() }.isFailure)
      // With perform false, the actions are only updated, so this reads the offered state again:
      // start is back, stop is gone.
      assertEquals(listOf(true, false), listOf("JupyterStartServerAction", "JupyterStopServerAction").map { action(it, context, perform = false) })
    }
    finally {
      // Terminates or detaches whatever server the info maps to, even after a failed assertion.
      servers.stopOrDetach(info, ProcessCloseConfirmation.TERMINATE)
    }
  }

  @Test
  fun `a managed server that exits before it is up fails the start with its exit, and start is offered again`() {
    val context = openNotebook()
    // notaport is not a number, so the server process exits before it ever connects.
    val config = JupyterManagedServerConfig("managed-bad-port", "Bad port", argv = "--no-browser --allow-root --port=notaport")
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
    val info = context.getManagedInfoByFile()!!
    // Binding the config to the file makes the info carry the new config's id.
    assertEquals(config.id, info.configId)
    assertTrue(action("JupyterStartServerAction", context))
    val execution = JupyterManagedServerExecutionServiceProvider.getInstance().getManaged(info)!!
    // The exit completes the connection deferred exceptionally with JupyterManagedServerExited
    // instead of a timeout.
    assertThrows(JupyterManagedServerExited::class.java) { runBlocking { withTimeout(30_000) { execution.connectionDeferred.await() } } }
    assertTrue(execution.state.isFinished)
    assertEquals(listOf(true, false), listOf("JupyterStartServerAction", "JupyterStopServerAction").map { action(it, context, perform = false) })
  }

  @Test
  fun `a cell run in JupyterLab mode runs on the managed server the run path starts, its output and count are saved`() {
    val context = openNotebook()
    // No action is invoked in this test; runCells itself has to start the server for this
    // JupyterLab-mode config.
    val config = JupyterManagedServerConfig("managed-lab", "Lab", pythonExecutionMode = JupyterPythonExecutionMode.JUPYTERLAB)
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
    val project = context.getData(CommonDataKeys.PROJECT)!!
    try {
      val results = runBlocking {
        // Runs every cell of the editor, and the last result belongs to the code cell.
        withTimeout(60_000) { JupyterExecutionManager.getInstance(project, file).runCells(getAllIntervalPointers(context.getData(CommonDataKeys.EDITOR)!!)).awaitAll() }
      }
      assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, results.last())
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      // Index 1 is the code cell; index 0 is the markdown cell.
      val cell = jackson.readTree(Files.readString(dir.resolve("two.ipynb")))["cells"][1]
      assertEquals(1, cell["execution_count"].asInt())
      assertEquals("42\n", cell["outputs"][0]["text"].joinToString("") { it.asText() })
    }
    finally {
      // The info is read again from the context, because the file's config was changed above.
      JupyterManagedServerExecutionServiceProvider.getInstance().stopOrDetach(context.getManagedInfoByFile()!!, ProcessCloseConfirmation.TERMINATE)
    }
  }

  /** Updates the registered action on the UI thread as the host does and, when [perform] and it is enabled, invokes it; whether it is enabled. */
  private fun action(id: String, context: DataContext, perform: Boolean = true): Boolean {
    // Captured from inside the UI-thread block, since the update happens there.
    var enabled = false
    SwingUtilities.invokeAndWait {
      val action = ActionManager.getInstance().getAction(id)
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      enabled = event.presentation.isEnabled
      // Only an action that the update left enabled is performed, so a disabled action just
      // returns false.
      if (enabled && perform) action.actionPerformed(event)
    }
    return enabled
  }
}
