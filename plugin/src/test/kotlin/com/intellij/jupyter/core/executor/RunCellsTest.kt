package com.intellij.jupyter.core.executor

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.util.UUID
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Job 3: a notebook's cells run on a kernel of a configured Jupyter server (the project's settings, runtime service, queue and kernel client); the outputs are saved. */
class RunCellsTest {
  @Test
  fun `runs all cells on a configured server and saves their outputs`() {
    val python = System.getProperty("python.interpreter", "/usr/bin/python3")
    assumeTrue(ProcessBuilder(python, "-c", "import notebook, ipykernel").start().waitFor() == 0, "$python lacks notebook or ipykernel")
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("run.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [], "source": ["print(6 * 7)"]},
        {"cell_type": "code", "execution_count": null, "id": "b", "metadata": {}, "outputs": [], "source": ["[x * x for x in range(3)]"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    val token = UUID.randomUUID().toString()
    val port = ServerSocket(0).use { it.localPort }
    val server = ProcessBuilder(python, "-m", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1", "--port=$port", "--port-retries=0",
                                "--NotebookApp.token=$token", "--notebook-dir=$dir")
      .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
    try {
      for (attempt in 1..100) {
        if (runCatching { URI("http://127.0.0.1:$port/api?token=$token").toURL().readText() }.isSuccess) break
        Thread.sleep(100)
      }
      ApplicationManager.getApplication()
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val project = ProjectImpl(dir)
      val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", authParams = JupyterTokenAuthParams(token))
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
      lateinit var cells: List<NotebookIntervalPointer>
      SwingUtilities.invokeAndWait {
        val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
        cells = getAllIntervalPointers(editor)
      }
      val results = runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(cells).awaitAll() } }
      assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully, JupyterTaskExecutorResult.FinishedSuccessfully), results)
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      val saved = jackson.readTree(Files.readString(path))["cells"].toList()
      assertEquals(listOf(1, 2), saved.map { it["execution_count"].asInt() })
      assertEquals("stream", saved[0]["outputs"][0]["output_type"].asText())
      assertEquals("42\n", text(saved[0]["outputs"][0]["text"]))
      assertEquals("execute_result", saved[1]["outputs"][0]["output_type"].asText())
      assertEquals("[0, 1, 4]", text(saved[1]["outputs"][0]["data"]["text/plain"]))
    }
    finally {
      server.destroy()
    }
  }

  private fun text(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText()
}
