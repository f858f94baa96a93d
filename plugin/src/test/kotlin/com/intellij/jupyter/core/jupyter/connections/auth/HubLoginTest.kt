/*
 * Starts a local JupyterHub for the test and runs one notebook cell through a configured server
 * using hub auth, answering the login dialog headlessly. startHub writes a hub config into a
 * temporary folder and polls the hub API until it answers. aliceToken then gets an API token for
 * alice. The test installs a dialog answer that types in the user and that token, binds the
 * notebook to the hub config and runs its cell. It checks that the cell ran as alice and that the
 * dialog was answered once. stop clears the answer and ends the hub after each test.
 */
package com.intellij.jupyter.core.jupyter.connections.auth

import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.hub.JupyterHubAuthParams
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Container
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import javax.swing.JPasswordField
import javax.swing.SwingUtilities
import javax.swing.text.JTextComponent
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Job 5: a configured JupyterHub (the machine's, on 127.0.0.1, with its dummy authenticator and a spawner that needs no
 * system users); the hub auth handler asks its login interaction for the user and token, whose dialog the user (the
 * headless answer) fills in, and spawns the user's server, where the cell runs.
 */
class HubLoginTest {
  private val python = System.getProperty("python.interpreter", "/usr/bin/python3")
  private val dir = Files.createTempDirectory("hub")
  /**
   * A free port found by binding port 0 and closing the socket at once.
   */
  private val port = ServerSocket(0).use { it.localPort }
  private var hub: Process? = null

  @AfterEach
  fun stop() {
    // Cleared even after a failed test, so later dialogs are not answered with alice's token.
    DialogWrapper.setHeadlessAnswer(null)
    // waitFor returns only once the hub has exited, before the next test starts.
    hub?.run { destroy(); waitFor() }
  }

  private fun startHub() {
    // Skips the test when the interpreter can't import jupyterhub and notebook.
    assumeTrue(ProcessBuilder(python, "-c", "import jupyterhub, notebook").start().waitFor() == 0, "$python lacks jupyterhub")
    // The hub's internal API and the proxy's API each need a free port besides the public one.
    val (hubPort, proxyPort) = List(2) { ServerSocket(0).use { it.localPort } }
    // Only alice may log in, and the dummy authenticator takes any password. The simple spawner
    // starts her single-user server from this folder. The database, cookie secret and proxy pid
    // files all stay in it too.
    Files.writeString(dir.resolve("config.py"), """
      c.JupyterHub.bind_url = 'http://127.0.0.1:$port'
      c.JupyterHub.hub_ip = '127.0.0.1'
      c.JupyterHub.hub_port = $hubPort
      c.ConfigurableHTTPProxy.api_url = 'http://127.0.0.1:$proxyPort'
      c.JupyterHub.authenticator_class = 'dummy'
      c.Authenticator.allowed_users = {'alice'}
      c.JupyterHub.spawner_class = 'simple'
      c.SimpleLocalProcessSpawner.home_dir_template = '$dir'
      c.Spawner.cmd = ['$python', '-m', 'jupyterhub.singleuser']
      c.Spawner.args = ['--allow-root']
      c.JupyterHub.db_url = 'sqlite:///$dir/hub.sqlite'
      c.JupyterHub.cookie_secret_file = '$dir/cookie_secret'
      c.ConfigurableHTTPProxy.pid_file = '$dir/proxy.pid'
      """.trimIndent())
    // Debian's node looks for the proxy's modules in its own folders
    hub = ProcessBuilder(python, "-m", "jupyterhub", "-f", "config.py").directory(dir.toFile())
      .apply { environment()["NODE_PATH"] = "/usr/share/nodejs:/usr/lib/nodejs" }
      .redirectErrorStream(true).redirectOutput(dir.resolve("hub.log").toFile()).start()
    // Up to 200 polls 100 ms apart, about 20 seconds; the loop ends quietly if the hub never
    // answers, and the token request then fails.
    for (attempt in 1..200) {
      if (runCatching { URI("http://127.0.0.1:$port/hub/api").toURL().readText() }.isSuccess) break
      Thread.sleep(100)
    }
  }

  /** A token of the hub's user alice, as its token page gives one to the user who logs in (any password, here). */
  private fun aliceToken(): String {
    // POSTing alice's username and password in the auth body logs her in and asks the hub for a
    // new token in the same request.
    val request = URI("http://127.0.0.1:$port/hub/api/users/alice/tokens").toURL().openConnection() as HttpURLConnection
    request.requestMethod = "POST"
    request.doOutput = true
    request.outputStream.use { it.write("""{"auth": {"username": "alice", "password": "any"}}""".toByteArray()) }
    // The token field of the JSON reply is the new API token.
    return jackson.readTree(request.inputStream)["token"].asText()
  }

  /**
   * Collects every text component depth-first in component order, so a dialog's first field comes
   * before its second.
   */
  private fun textFields(c: Container): List<JTextComponent> =
    c.components.flatMap { if (it is JTextComponent) listOf(it) else (it as? Container)?.let(::textFields).orEmpty() }

  @Test
  fun `a cell runs on the user's server the hub spawns after the hub login`() {
    startHub()
    val token = aliceToken()
    // Records each time the dialog is answered; exactly one answer is asserted at the end.
    val asked = mutableListOf<Boolean>()
    // The headless answer plays the user: given the dialog's panel, it fills the first two text
    // fields, the user and then the token.
    DialogWrapper.setHeadlessAnswer { panel ->
      val (user, tokenField) = textFields(panel)
      user.text = "alice"
      // the token is typed into a masked field
      (tokenField as JPasswordField).text = token
      asked.add(true)
    }
    val path = dir.resolve("hub.ipynb")
    Files.writeString(path, """{"cells": [{"cell_type": "code", "execution_count": null, "id": "c0", "metadata": {}, "outputs": [],
      "source": "import os; print(os.environ['JUPYTERHUB_USER'])"}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // The hub auth params hold only 'alice' and empty strings, so the token has to come from the
    // dialog answered above.
    val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", authParams = JupyterHubAuthParams("", "alice", ""))
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
    lateinit var editor: com.intellij.openapi.editor.Editor
    SwingUtilities.invokeAndWait { editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor }
    val result = runBlocking {
      // One minute covers login, spawning alice's server and running the cell; single expects
      // exactly one result.
      withTimeout(60_000) { JupyterExecutionManager.getInstance(project, file).runCells(getAllIntervalPointers(editor)).awaitAll().single() }
    }
    // Saving puts the cell's output on disk before the file is read.
    SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
    assertEquals(JupyterTaskExecutorResult.FinishedSuccessfully, result)
    val cell = jackson.readTree(Files.readString(path))["cells"][0]
    // The spawned server sets JUPYTERHUB_USER, so printing it shows the cell ran on alice's
    // server.
    assertEquals("alice\n", cell["outputs"][0]["text"].joinToString("") { it.asText() })
    assertEquals(1, asked.size)
  }
}
