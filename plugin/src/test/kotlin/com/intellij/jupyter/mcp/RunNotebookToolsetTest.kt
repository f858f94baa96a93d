/*
 * Starts a Jupyter notebook server as a child process and runs the notebook tool against it; the
 * test is skipped unless the interpreter can import both notebook and ipykernel. The server gets a
 * free port and a random token, and the test waits for its API to answer. It then records a server
 * config for the file and opens the file. The tool method is found by its McpTool annotation and
 * called by reflection inside McpCallProject, once per cell id, and the server is destroyed in
 * finally.
 */
package com.intellij.jupyter.mcp

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.queue.JupyterFileExecutionQueue
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.mcpserver.McpCallProject
import com.intellij.mcpserver.McpToolset
import com.intellij.mcpserver.annotations.McpTool
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import javax.swing.SwingUtilities
import kotlin.reflect.KFunction
import kotlin.reflect.full.callSuspendBy
import kotlin.reflect.full.findAnnotation
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Job 20: the model-context tool "run notebook cell" that plugin.xml registers, called as its server calls it, on a configured Jupyter server. */
class RunNotebookToolsetTest {
  @Test
  fun `runs one cell by id, then all cells, and answers an unknown id`() {
    val python = System.getProperty("python.interpreter", "/usr/bin/python3")
    // assumeTrue aborts the test instead of failing it when the import fails.
    assumeTrue(ProcessBuilder(python, "-c", "import notebook, ipykernel").start().waitFor() == 0, "$python lacks notebook or ipykernel")
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("tool.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [], "source": ["print(6 * 7)"]},
        {"cell_type": "code", "execution_count": null, "id": "b", "metadata": {}, "outputs": [], "source": ["1 / 0"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    val token = UUID.randomUUID().toString()
    // Binding port 0 lets the system choose a free port, and the socket is closed so the server
    // can bind it. --port-retries=0 keeps the server from moving to a port the test would not
    // know.
    val port = ServerSocket(0).use { it.localPort }
    val server = ProcessBuilder(python, "-m", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1", "--port=$port", "--port-retries=0",
                                "--NotebookApp.token=$token", "--notebook-dir=$dir")
      .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
    try {
      // Polls the API up to 100 times, 100 ms apart, and the loop ends without failing if the
      // server never answers.
      for (attempt in 1..100) {
        if (runCatching { URI("http://127.0.0.1:$port/api?token=$token").toURL().readText() }.isSuccess) break
        Thread.sleep(100)
      }
      ApplicationManager.getApplication()
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val project = ProjectImpl(dir)
      val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", authParams = JupyterTokenAuthParams(token))
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
      // The config is added first and then tied to the file, so the notebook uses this server.
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
      SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }

      val toolset = ExtensionPointName.create<McpToolset>("com.intellij.mcpServer.mcpToolset").extensionList.single { it is RunNotebookToolset }
      // Exactly one member may carry the McpTool annotation.
      val tool = toolset::class.members.single { it.findAnnotation<McpTool>() != null } as KFunction<*>
      fun call(cellId: String?): String = runBlocking(McpCallProject(project)) {
        // The arguments are the toolset as receiver, the notebook path and the cell id; a null id
        // runs every cell.
        tool.callSuspendBy(mapOf(tool.parameters[0] to toolset, tool.parameters[1] to path.toString(), tool.parameters[2] to cellId)) as String
      }

      assertEquals("Cell a: OK\nText:\n42", call("a"))
      val all = call(null).lines().filter { it.isNotBlank() }
      // Blank lines are dropped first. Cell b divides by zero, so its report ends in a stack trace
      // whose last line names the error.
      assertEquals(listOf("Cell a : OK", "Last lines of output:", "42", "Cell b : FAILED: Execution failed with status: ERROR", "Error stacktrace:"), all.take(5))
      assertTrue("division by zero" in all.last(), all.last())
      // An unknown id is answered with the ids the notebook has.
      assertEquals("[ERROR] cell_id=\"c\" not found. Available IDs: a, b", call("c"))
      // the failed cell stops the queue, which interrupts the kernel: let that finish before the server stops
      val queue = JupyterFileExecutionQueue.getInstance(project, BackedNotebookVirtualFile.takeBackend(file))!!
      // Waits at most 50 times 100 ms and goes on whether or not the queue has become idle.
      for (attempt in 1..50) if (queue.isExecutedOrQueued.get()) Thread.sleep(100)
    }
    finally {
      server.destroy()
    }
  }
}
