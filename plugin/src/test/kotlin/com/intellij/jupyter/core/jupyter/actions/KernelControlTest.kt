/*
 * Checks the kernel actions restart, restart with output clearing, shutdown and reconnect against
 * a real notebook server. The companion starts that server once for all tests and stops it after
 * them. open writes a new notebook of code cells and points it at that server. Notebook runs cells
 * through the execution manager with a time limit, performs actions by id with an editor data
 * context, and reads the saved cells from disk. Effects are asynchronous, so waitFor polls a
 * condition every 100 ms for up to 20 seconds, and some checks ask the server's REST API directly.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.server.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.projectView.node.JupyterRemoteServerNode
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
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
 * Job 4: the registered restart and shutdown actions act on the kernel of a configured Jupyter server (started here on
 * 127.0.0.1, as in RunCellsTest) that the notebook's cells run on through the execution manager.
 */
class KernelControlTest {
  /**
   * One server serves every test; its folder, token and port are read once here.
   */
  companion object {
    private val server = LocalNotebookServer("kernel")
    private val dir: Path = server.dir
    private val token = server.token
    private val port = server.port

    /**
     * JUnit needs static BeforeAll and AfterAll methods, hence JvmStatic in the companion. start
     * skips the tests when the interpreter lacks the required modules.
     */
    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()

    /**
     * Reads a JSON answer from the server's REST API under /api, with the token as a query
     * parameter; for example, api("/sessions") lists the running sessions.
     */
    private fun api(path: String): JsonNode = jackson.readTree(URI("http://127.0.0.1:$port/api$path?token=$token").toURL().readText())
  }

  private class Notebook(val path: Path, val file: VirtualFile, val project: ProjectImpl, val editor: TextEditor, val cells: List<NotebookIntervalPointer>) {
    /**
     * Looked up on each access rather than stored, so every use gets the manager for this project
     * and file as it is then.
     */
    val manager get() = JupyterExecutionManager.getInstance(project, file)

    /**
     * runCells gives one deferred result per cell and awaitAll waits for all of them; the whole
     * run fails after 25 seconds. Indices select cells by position, so run(0, 1) runs the first
     * two cells.
     */
    fun run(vararg indices: Int): List<JupyterTaskExecutorResult> = runBlocking {
      withTimeout(25_000) { manager.runCells(indices.map { cells[it] }).awaitAll() }
    }

    /** Updates and, when it is enabled, performs the action registered under [id] in the notebook editor. */
    fun perform(id: String): Boolean {
      val action = ActionManager.getInstance().getAction(id)
      // Besides the keys notebookEditorContext sets, this context also carries the file array and
      // the editor's content component.
      val context = SimpleDataContext.builder()
        .add(CommonDataKeys.PROJECT, project)
        .add(CommonDataKeys.VIRTUAL_FILE, file)
        .add(CommonDataKeys.VIRTUAL_FILE_ARRAY, arrayOf(file))
        .add(PlatformCoreDataKeys.FILE_EDITOR, editor)
        .add(CommonDataKeys.EDITOR, editor.editor)
        .add(PlatformCoreDataKeys.CONTEXT_COMPONENT, editor.editor.contentComponent)
        .build()
      val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
      action.update(event)
      // A disabled action is not performed, and the returned flag tells the test whether the
      // action was offered.
      if (event.presentation.isEnabled) action.actionPerformed(event)
      return event.presentation.isEnabled
    }

    fun saved(): List<JsonNode> {
      // Saving runs on the event thread, and the cells are then read from the file as the manager
      // wrote them into the document.
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      return jackson.readTree(Files.readString(path))["cells"].toList()
    }
  }

  /** A new notebook of code cells, open in the notebook editor, whose server is the one started here. */
  private fun open(vararg sources: String): Notebook {
    // A new file per call, so tests never share a notebook file.
    val path = Files.createTempFile(dir, "control", ".ipynb")
    val cells = sources.mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // Registers this server for the file before the editor opens it.
    server.configureFor(file)
    lateinit var notebook: Notebook
    SwingUtilities.invokeAndWait {
      val editor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      // The editor and the cell pointers exist only after opening on the event thread, so they are
      // captured there through the lateinit variable.
      notebook = Notebook(path, file, project, editor, getAllIntervalPointers(editor.editor))
    }
    return notebook
  }

  private fun waitFor(what: String, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + 20_000
    while (!condition()) {
      // The condition is checked before each 100 ms sleep; once 20 seconds have passed, the test
      // fails and names what it was waiting for.
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for $what")
      Thread.sleep(100)
    }
  }

  @Test
  fun `after a restart a variable defined before is gone and the count starts again`() {
    // Cell 2 reads x, which is no longer defined after the restart.
    val notebook = open("x = 41", "y = 1", "x")
    assertEquals(List(2) { JupyterTaskExecutorResult.FinishedSuccessfully }, notebook.run(0, 1))
    // The session before the restart; a new session is recognised by identity, not by equality.
    val before = notebook.manager.session!!

    assertTrue(notebook.perform("JupyterRestartKernelAction"))
    waitFor("a new session") { notebook.manager.session.let { it != null && it !== before } }

    assertTrue(notebook.run(2).single() is JupyterTaskExecutorResult.Failed)
    val cells = notebook.saved()
    // Cells 0 and 1 ran as counts 1 and 2 in the first kernel. Cell 2 ran first in the restarted
    // kernel, so its count starts again at 1, and its error output names NameError.
    assertEquals(listOf(1, 2, 1), cells.map { it["execution_count"].asInt() })
    assertEquals("NameError", cells[2]["outputs"][0]["ename"].asText())
  }

  @Test
  fun `restart and clear outputs clears the outputs once the kernel is restarted`() {
    val notebook = open("print(41)")
    assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, notebook.run(0).single())
    // print(41) leaves one output in the saved cell.
    assertEquals(1, notebook.saved()[0]["outputs"].size())
    val before = notebook.manager.session!!

    assertTrue(notebook.perform("JupyterRestartKernelClearOutputsAction"))
    // The test waits for both a new session and the emptied outputs, since the outputs are cleared
    // only once the kernel has restarted.
    waitFor("a new session and no outputs") {
      notebook.manager.session.let { it != null && it !== before } && notebook.saved()[0]["outputs"].size() == 0
    }
  }

  @Test
  fun `after shutdown the session and its kernel are gone from the server`() {
    val notebook = open("x = 1")
    assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, notebook.run(0).single())
    // The session and kernel ids as the server knows them, used to look both up in its REST API.
    val session = notebook.manager.session!!.sessionData
    assertTrue(api("/sessions").any { it["id"].asText() == session.sessionId.id })

    assertTrue(notebook.perform("JupyterShutdownNotebookAction"))
    // After the session leaves the server's list, the manager must hold no session and the server
    // must no longer list the kernel.
    waitFor("the session's deletion") { api("/sessions").none { it["id"].asText() == session.sessionId.id } }
    assertEquals(null, notebook.manager.session)
    assertTrue(api("/kernels").none { it["id"].asText() == session.kernelId.id })
    // with no session left, the action is no longer offered
    assertFalse(notebook.perform("JupyterShutdownNotebookAction"))
  }

  @Test
  fun `the server's client lists the notebook's session`() {
    val notebook = open("x = 1")
    assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, notebook.run(0).single())
    val session = notebook.manager.session!!
    // The server is found by the session's connection parameters, and its client asks the server
    // for its session list.
    val listed = runBlocking { JupyterServers.getInstance().getServer(session.connectionParameters).client.listSessionsAsync() }
    assertTrue(listed.any { it.sessionId.id == session.sessionData.sessionId.id })
  }

  @Test
  fun `the reconnect action connects the server's node of the remote files view`() {
    ApplicationManager.getApplication()
    // A server config registered without opening any notebook, so the node below starts
    // unreachable.
    val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", authParams = JupyterTokenAuthParams(token))
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    val project = ProjectImpl(dir)
    // The node is built from the config's authority, the same server the action must connect.
    val node = JupyterRemoteServerNode(project, JupyterRemotePath.getAuthority(config.authority), null)
    assertFalse(node.isReachable)

    val action = ActionManager.getInstance().getAction("JupyterReconnectToServerAction")
    // The action gets only the project and the node, as the navigatable array, with no editor.
    val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(CommonDataKeys.NAVIGATABLE_ARRAY, arrayOf(node)).build()
    val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
    action.update(event)
    assertTrue(event.presentation.isEnabled)
    action.actionPerformed(event)
    waitFor("the server's node to connect") { node.isReachable }
  }
}
