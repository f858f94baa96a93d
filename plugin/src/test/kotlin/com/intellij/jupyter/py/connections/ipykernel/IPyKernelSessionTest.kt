package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.kernel.session.JupyterRuntimeService
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterNotebookSessionSettings
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterPythonExecutionMode
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.openapi.vfs.VirtualFile
import java.nio.file.Files
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 12: a notebook whose managed server config is in the IPyKernel mode (as its settings page saves it), or in the Auto mode
 * with an interpreter that has no JupyterLab, runs on an ipykernel process of its own, through the registered
 * notebookSessionFactory; no Jupyter server is started. Job 4's interrupt and shutdown reach that kernel too.
 */
class IPyKernelSessionTest {
  /**
   * JUnit 5 makes a new instance for each test method by default, so each test gets its own
   * folder. The kernel's files "exited" and "running" land here because the notebook is written
   * here too.
   */
  private val dir = Files.createTempDirectory("ipk")

  /** Opens a notebook of [sources] in [language] on a managed config in the IPyKernel mode and runs its cells. */
  private fun run(
    language: String,
    vararg sources: String,
    mode: JupyterPythonExecutionMode = JupyterPythonExecutionMode.IPYKERNEL,
    during: suspend (JupyterExecutionManager) -> Unit = {},
  ): Triple<ProjectImpl, List<JupyterTaskExecutorResult>, VirtualFile> {
    // The file is named after the language, so a second run of the same language in one test would
    // overwrite the notebook.
    val path = dir.resolve("$language.ipynb")
    // Each source is JSON-encoded by jackson, so quotes and newlines in the code stay valid JSON.
    // Cell ids c0, c1, … stay unique.
    val cells = sources.mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {"kernelspec": {"name": "$language", "display_name": "$language",
      "language": "$language"}, "language_info": {"name": "$language"}}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // The config is registered and also bound to the file, so the run path resolves this config
    // and its mode for the notebook.
    val config = JupyterManagedServerConfig.new().copy(pythonExecutionMode = mode)
    JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
    JupyterConnectionSettingsManager.getInstance().setConfigForFile(file, config)
    lateinit var editor: TextEditor
    // Editors are opened on the UI thread. single() fails if the file opens in more than one
    // editor.
    SwingUtilities.invokeAndWait { editor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor }
    val results = runBlocking {
      // The 25 s cap covers kernel start, every cell and [during]. Past it, withTimeout throws and
      // the test fails rather than hangs.
      withTimeout(25_000) {
        val manager = JupyterExecutionManager.getInstance(project, file)
        // runCells returns pending results, so [during] acts while the cells are still running,
        // for example to interrupt one.
        val running = manager.runCells(getAllIntervalPointers(editor.editor))
        during(manager)
        running.awaitAll()
      }
    }
    return Triple(project, results, file)
  }

  @Test
  fun `a python notebook runs on an ipykernel process of its own, which its shutdown request ends`() {
    // the kernel writes "exited" (in its folder, the notebook's) when it ends by itself, not when it is killed
    val (project, results, file) = run("python", "import atexit; atexit.register(open, 'exited', 'w'); print(6 * 7)", "[x * x for x in range(3)]")
    // Kernels are taken while they still run, so their liveness can be checked after shutdown.
    val kernels = ProcessHandle.current().descendants().filter { "ipykernel_launcher" in it.info().commandLine().orElse("") }.toList()
    try {
      assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully, JupyterTaskExecutorResult.FinishedSuccessfully), results)
      // the stored runtime is a session on the kernel client of its own, not on a managed server, and its process runs ipykernel
      val runtime = JupyterRuntimeService.getInstance(project).getRuntime(file) as JupyterNotebookSessionSettings
      assertTrue(runtime.session.kernelClient is IPyKernelClient)
      val commands = ProcessHandle.current().descendants().map { it.info().commandLine().orElse("") }.toList()
      assertTrue(commands.any { "ipykernel_launcher" in it && "connection.json" in it }, commands.toString())
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      val saved = jackson.readTree(Files.readString(dir.resolve("python.ipynb")))["cells"].toList()
      // Counts 1 then 2 show both cells ran in order on one kernel.
      assertEquals(listOf(1, 2), saved.map { it["execution_count"].asInt() })
      assertEquals("42\n", saved[0]["outputs"][0]["text"].joinToString("") { it.asText() })
      assertEquals("[0, 1, 4]", saved[1]["outputs"][0]["data"]["text/plain"].joinToString("") { it.asText() })
    }
    finally {
      // The session is killed even when an assertion fails, so no kernel outlives the test.
      runBlocking { JupyterExecutionManager.getInstance(project, file).killExecution() }
    }
    // ending the session sent the kernel its shutdown request, and the kernel process exited on it
    assertTrue(Files.exists(dir.resolve("exited")))
    // isNotEmpty keeps none() from passing on an empty list.
    assertTrue(kernels.isNotEmpty() && kernels.none { it.isAlive })
  }

  @Test
  fun `interrupting stops a running cell on the kernel of its own`() {
    // the cell marks that it runs (the kernel's folder is the notebook's), so the interrupt finds it running
    val (project, results, file) = run("python", "open('running', 'w').close(); import time; time.sleep(60)") { manager ->
      while (!Files.exists(dir.resolve("running"))) delay(50)
      // no server to ask: the registered interrupt handler for kernels in a separate process sends the request
      manager.interruptExecution()
    }
    try {
      // The interrupted cell ends as Failed, and its saved output is a KeyboardInterrupt error.
      assertTrue(results.single() is JupyterTaskExecutorResult.Failed, results.toString())
      SwingUtilities.invokeAndWait { FileDocumentManager.getInstance().saveAllDocuments() }
      val saved = jackson.readTree(Files.readString(dir.resolve("python.ipynb")))["cells"][0]
      assertEquals("KeyboardInterrupt", saved["outputs"][0]["ename"].asText())
    }
    finally {
      runBlocking { JupyterExecutionManager.getInstance(project, file).killExecution() }
    }
  }

  @Test
  fun `in the auto mode an interpreter without jupyterlab runs the notebook on a kernel of its own`() {
    // An empty folder as python.packages stands for an interpreter without JupyterLab. setProperty
    // returns the previous value, which is restored as soon as the run returns.
    val packages = System.setProperty("python.packages", Files.createDirectories(dir.resolve("no-packages")).toString())
    val (project, results, file) = try { run("python", "len('kernel') * 7", mode = JupyterPythonExecutionMode.AUTO) }
                                   finally { System.setProperty("python.packages", packages) }
    try {
      assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully), results)
      val runtime = JupyterRuntimeService.getInstance(project).getRuntime(file) as JupyterNotebookSessionSettings
      assertTrue(runtime.session.kernelClient is IPyKernelClient)
      // No descendant process mentions jupyterlab, so no server was started for the auto mode.
      assertTrue(ProcessHandle.current().descendants().noneMatch { "jupyterlab" in it.info().commandLine().orElse("") })
    }
    finally {
      runBlocking { JupyterExecutionManager.getInstance(project, file).killExecution() }
    }
  }
}
