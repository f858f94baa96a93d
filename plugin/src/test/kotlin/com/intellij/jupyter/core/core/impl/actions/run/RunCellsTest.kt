package com.intellij.jupyter.core.core.impl.actions.run

import com.fasterxml.jackson.databind.JsonNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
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
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/** Job 3: the registered "run all" action runs a notebook's cells on a kernel of a configured Jupyter server; the outputs are saved. */
class RunCellsTest {
  @Test
  fun `run all on a configured server saves each cell's outputs`() {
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
      awaitServer(port, token, dir)
      ApplicationManager.getApplication()
      val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
      val project = ProjectImpl(dir)
      val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", authParams = JupyterTokenAuthParams(token))
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
      JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
      SwingUtilities.invokeAndWait {
        val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
        val context = SimpleDataContext.builder()
          .add(CommonDataKeys.PROJECT, project)
          .add(CommonDataKeys.VIRTUAL_FILE, file)
          .add(PlatformCoreDataKeys.FILE_EDITOR, fileEditor)
          .add(CommonDataKeys.EDITOR, fileEditor.editor)
          .build()
        val action = ActionManager.getInstance().getAction("NotebookRunAllAction")
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        action.update(event)
        assertEquals(true, event.presentation.isEnabled)
        action.actionPerformed(event)
      }
      val cells = awaitSaved(path, dir) { cells -> cells.all { it["execution_count"].isInt } }
      assertEquals(listOf(1, 2), cells.map { it["execution_count"].asInt() })
      assertEquals("stream", cells[0]["outputs"][0]["output_type"].asText())
      assertEquals("42\n", text(cells[0]["outputs"][0]["text"]))
      assertEquals("execute_result", cells[1]["outputs"][0]["output_type"].asText())
      assertEquals("[0, 1, 4]", text(cells[1]["outputs"][0]["data"]["text/plain"]))
    }
    finally {
      server.destroy()
    }
  }

  private fun text(node: JsonNode): String = if (node.isArray) node.joinToString("") { it.asText() } else node.asText()

  private fun awaitServer(port: Int, token: String, dir: Path) {
    repeat(100) {
      runCatching { URI("http://127.0.0.1:$port/api?token=$token").toURL().openStream().use { it.readAllBytes() } }.onSuccess { return }
      Thread.sleep(100)
    }
    error("the Jupyter server did not answer: ${Files.readString(dir.resolve("server.log"))}")
  }

  /** Saves all documents until the saved notebook's cells pass [done], for up to 20 s. */
  private fun awaitSaved(path: Path, dir: Path, done: (List<JsonNode>) -> Boolean): List<JsonNode> {
    repeat(200) {
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      val cells = jackson.readTree(Files.readString(path))["cells"].toList()
      if (done(cells)) return cells
      Thread.sleep(100)
    }
    error("no outputs saved: ${Files.readString(path)}\n${Files.readString(dir.resolve("server.log"))}")
  }
}
