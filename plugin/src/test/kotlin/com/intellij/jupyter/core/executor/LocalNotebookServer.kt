package com.intellij.jupyter.core.executor

import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.py.connections.execution.core.PyJupyterRemoteVariables
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue

/**
 * The Jupyter server the kernel tests run cells on: the machine's notebook package (the interpreter of -Dpython.interpreter),
 * started on 127.0.0.1 with a random token, or with no token and asking for [password], in a temporary folder; the tests
 * are skipped when the interpreter lacks [modules].
 */
class LocalNotebookServer(dirPrefix: String, private vararg val modules: String = arrayOf("notebook", "ipykernel"), private val password: String? = null) {
  val python: String = System.getProperty("python.interpreter", "/usr/bin/python3")
  val dir: Path = Files.createTempDirectory(dirPrefix)
  val token = if (password == null) UUID.randomUUID().toString() else ""
  val port = ServerSocket(0).use { it.localPort }
  private var process: Process? = null

  fun start() {
    assumeTrue(ProcessBuilder(python, "-c", "import ${modules.joinToString()}").start().waitFor() == 0, "$python lacks ${modules.joinToString()}")
    process = ProcessBuilder(python, "-m", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1", "--port=$port", "--port-retries=0",
                             "--NotebookApp.token=$token", "--notebook-dir=$dir",
                             *password?.let { arrayOf("--NotebookApp.password=" + hashed(it)) }.orEmpty())
      .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
    for (attempt in 1..100) {
      if (runCatching { URI("http://127.0.0.1:$port/api?token=$token").toURL().readText() }.isSuccess) break
      Thread.sleep(100)
    }
  }

  /** This server as one configured server, with its token; its name, which the remote files take as their authority, is its own. */
  private val config by lazy { JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", "Server $port", JupyterTokenAuthParams(token)) }

  /** Saves this server's configured server and sets it as the server [file]'s notebook runs on. */
  fun configureFor(file: VirtualFile) {
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
  }

  /** Writes the one-cell notebook [name] of [source] in this server's folder, points it at this server and opens it: its project, file and cells. */
  fun open(name: String, source: String): Triple<ProjectImpl, VirtualFile, List<NotebookIntervalPointer>> {
    val path = dir.resolve(name)
    Files.writeString(path, """{"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [],
      "source": "$source"}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    configureFor(file)
    lateinit var cells: List<NotebookIntervalPointer>
    SwingUtilities.invokeAndWait {
      cells = getAllIntervalPointers((FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor)
    }
    return Triple(project, file, cells)
  }

  /** Waits until the variables view's helpers, uploaded to the server's root, are unpacked there by the kernel, which then removes the archive. */
  fun awaitHelpersUnpacked() {
    val libs = dir.resolve(PyJupyterRemoteVariables.remoteLibName())
    val end = System.currentTimeMillis() + 20_000
    while (!Files.exists(libs.resolve("jupyter_debug/pydev_jupyter_vars.py")) || Files.exists(dir.resolve("${libs.fileName}.zip"))) {
      assertTrue(System.currentTimeMillis() < end, "timed out waiting for the unpacked helpers in $dir")
      Thread.sleep(100)
    }
  }

  /** The notebook server's hash of [password], as its configuration holds it. */
  private fun hashed(password: String): String =
    ProcessBuilder(python, "-c", "import sys; from notebook.auth import passwd; print(passwd(sys.argv[1]))", password).start()
      .inputStream.bufferedReader().readText().trim()

  fun stop() {
    process?.destroy()
  }
}
