/*
 * Runs a real Jupyter notebook server process on a free local port, protected by a random token,
 * serving a temp directory with one notebook. Once the server's API answers, the server is saved
 * as a verified configuration. The test connects through the client and lists and reads files
 * through the contents API. It then fetches the notebook through the remote virtual file system
 * and checks that a renamed folder's old path gives null. The server process is destroyed in
 * finally, whatever fails.
 */
package com.intellij.jupyter.core.jupyter.remote.vfs

import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.jupyterClient
import com.intellij.jupyter.core.jupyter.connections.client.status.JupyterConnectionStatus
import com.intellij.jupyter.py.connections.configured.JupyterConfiguredUtil
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.vfs.VirtualFileManager
import java.net.HttpURLConnection
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 10: the files of a Jupyter server (configured by URL and token) listed and read through the contents API and the remote file system. */
class ServerFilesTest {
  @Test
  fun `lists and reads the notebooks of a running server`() {
    val dir = Files.createTempDirectory("served")
    Files.writeString(dir.resolve("two.ipynb"), """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    // Port 0 makes the system pick a free port; the socket is closed at once so the server can
    // bind that port.
    val port = ServerSocket(0).use { it.localPort }
    // A UUID without dashes gives 32 hex characters.
    val token = UUID.randomUUID().toString().replace("-", "")
    // The interpreter comes from the python.interpreter system property, with a fixed path as
    // fallback.
    val python = System.getProperty("python.interpreter", "/usr/bin/python3")
    // The server's log is written into the served directory, so listings also show server.log; the
    // checks below only test membership.
    val server = ProcessBuilder(python, "-m", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1", "--port=$port",
                                "--NotebookApp.token=$token", "--notebook-dir=$dir")
      .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
    try {
      val url = "http://127.0.0.1:$port/"
      // Waits until the token-protected API returns 200 before anything talks to the server.
      awaitAnswer(URI("${url}api?token=$token"))
      ApplicationManager.getApplication()
      // saved as the settings page saves a server given by URL and token: verified on the server first
      val config = runBlocking { JupyterConfiguredUtil.verifyAndGetConfig(JupyterConfiguredServerConfig.new(url, "served", JupyterTokenAuthParams(token))) }
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)

      // The root of the server's file tree, taken from the config's authority.
      val root = JupyterRemotePath.getAuthority(config.authority)
      // as the remote project view's server node does: connect, then browse
      val status = runBlocking { root.jupyterClient!!.connect(false) }
      // Any status other than Success fails the test, with the status as message.
      assertTrue(status is JupyterConnectionStatus.Success, status.toString())
      val api = root.fileContentsApi!!
      // `!!` fails if the root gives no node.
      val listing = runBlocking { api.getFileNode(root, true) }!!
      assertTrue(listing.isDirectory)
      // On failure the message lists the names actually found.
      assertTrue("two.ipynb" in listing.children!!.map { it.name }, listing.children!!.map { it.name }.toString())
      val notebook = runBlocking { api.getFileNode(root.resolve("two.ipynb"), true) }!!
      // asText returns an empty string for an array node, so this holds only when each source
      // arrives as one string.
      assertEquals(listOf("# Title", "x = 1"), notebook.notebookContent!!["cells"].map { it["source"].asText() })

      // The cast fails unless the "jupyter-remote" protocol maps to JupyterRemoteFileSystem.
      val fs = VirtualFileManager.getInstance().getFileSystem("jupyter-remote") as JupyterRemoteFileSystem
      // Pulls the notebook from the server into a virtual file and checks its bytes.
      val file = runBlocking { fs.syncFileFromServer(root.resolve("two.ipynb")) }!!
      assertTrue(String(file.contentsToByteArray()).contains("x = 1"))

      // a folder once listed and then renamed is gone from its old path
      Files.createDirectory(dir.resolve("sub"))
      // The folder is made on disk after the connection, so it shows up only by asking the server.
      val sub = root.resolve("sub")
      // Listing it once first lets the rename below act on a folder already known.
      assertTrue(runBlocking { api.getFileNode(sub, true) }!!.isDirectory)
      runBlocking { api.rename(sub, root.resolve("moved")) }
      // The old path gives null instead of throwing.
      assertEquals(null, runBlocking { api.getFileNode(sub, true) })
    }
    finally {
      // Stops the server process even when an assertion above fails.
      server.destroy()
    }
  }

  /**
   * Polls for up to 100 rounds, each with a 500 ms connect timeout and a 200 ms pause, so it waits
   * at least 20 seconds before failing.
   */
  private fun awaitAnswer(uri: URI) {
    repeat(100) {
      // runCatching turns refused or failed connections into null, so early attempts before the
      // server listens just retry.
      val code = runCatching { (uri.toURL().openConnection() as HttpURLConnection).run { connectTimeout = 500; responseCode } }.getOrNull()
      // Only a 200 ends the wait; any other code retries.
      if (code == 200) return
      Thread.sleep(200)
    }
    // Fails the test once every attempt has passed without a 200.
    error("no answer from $uri")
  }
}
