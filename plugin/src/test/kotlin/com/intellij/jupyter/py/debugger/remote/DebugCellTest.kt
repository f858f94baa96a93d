package com.intellij.jupyter.py.debugger.remote

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.editor.getIntervalPointer
import com.intellij.jupyter.core.jupyter.connections.auth.token.JupyterTokenAuthParams
import com.intellij.jupyter.core.jupyter.connections.settings.JupyterConnectionSettingsManager
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterConfiguredServerConfig
import com.intellij.jupyter.core.jupyter.debugger.common.JupyterDebugRunnerProvider
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteFileSystem
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.jupyterClient
import com.intellij.jupyter.py.debugger.JupyterLineBreakpointType
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.VirtualFileManager
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XDebuggerManager
import com.intellij.xdebugger.XDebuggerUtil
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XCompositeNode
import com.intellij.xdebugger.frame.XValueChildrenList
import com.intellij.xdebugger.frame.XValueContainer
import com.intellij.xdebugger.impl.breakpoints.XBreakpointManagerImpl
import com.jetbrains.python.debugger.PyDebugValue
import java.net.ServerSocket
import java.net.URI
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import javax.swing.SwingUtilities
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Assumptions.assumeTrue
import org.junit.jupiter.api.Test

/**
 * Job 14: a cell of a notebook on a configured Jupyter server (started here on 127.0.0.1) debugged through the debug
 * runner plugin.xml registers for it: the kernel's debugger (debug requests over the server's WebSocket) stops at a
 * line breakpoint, the frame's variables come from the kernel, and the cell finishes on resume.
 */
class DebugCellTest {
  private val python = System.getProperty("python.interpreter", "/usr/bin/python3")

  @Test
  fun `a cell stops at its breakpoint, shows its variable and finishes on resume`() {
    debug("python3") { session, paused, stopped, notebook ->
      paused.get(20, TimeUnit.SECONDS)
      val frame = session.currentStackFrame!!
      assertEquals(2, frame.sourcePosition!!.line, "the breakpoint's line")
      val locals = children(children(frame).topGroups.first { it.name == "Locals" })
      val values = (0 until locals.size()).map { locals.getValue(it) as PyDebugValue }.associate { it.name to it.value }
      assertEquals("20", values["a"], values.toString())
      assertFalse("b" in values, values.toString())

      session.resume()
      stopped.get(20, TimeUnit.SECONDS)
      // the cell ran to its end: its output is in the notebook
      val outputs = { notebook.notebook.json["cells"][0]["outputs"] }
      for (attempt in 1..50) if (outputs().isEmpty) Thread.sleep(100)
      assertEquals("41\n", outputs()[0]["text"].joinToString("") { it.asText() }, outputs().toString())
    }
  }

  @Test
  fun `breakpoints removed while paused, the last one too, no longer stop the cell`() {
    debug("python3") { session, paused, stopped, _ ->
      paused.get(20, TimeUnit.SECONDS)
      val manager = XDebuggerManager.getInstance(session.project).breakpointManager as XBreakpointManagerImpl
      val first = manager.allBreakpoints.single() as XLineBreakpoint<*>
      val type = XDebuggerUtil.getInstance().findBreakpointType(JupyterLineBreakpointType::class.java)!!
      val second = manager.addLineBreakpoint(type, first.fileUrl, first.line + 1, null)
      // as the host tells the process when the user adds a breakpoint on the next line, then removes both
      val process = session.debugProcess as JupyterRemoteDebugProcess
      process.registerBreakpoint(second)
      process.unregisterBreakpoint(first)
      process.unregisterBreakpoint(second)
      session.resume()
      stopped.get(20, TimeUnit.SECONDS)
    }
  }

  @Test
  fun `a cell stops in its function that the standard library calls, on a kernel that debugs library code too`() {
    debug("alllibs", """["def f(d):\n", "    return d\n", "import json; print(json.loads('{}', object_hook=f))"]""") { session, paused, _, _ ->
      paused.get(20, TimeUnit.SECONDS)
      assertEquals(2, session.currentStackFrame!!.sourcePosition!!.line, "the breakpoint's line")
    }
  }

  @Test
  fun `a kernel whose spec has no debugger ends the session before the cell runs`() {
    debug("nodebug") { session, paused, stopped, notebook ->
      stopped.get(20, TimeUnit.SECONDS)
      assertFalse(paused.isDone)
      assertTrue(session.isStopped)
      assertTrue(notebook.notebook.json["cells"][0]["outputs"].isEmpty)
    }
  }

  /**
   * Debugs the only cell of a notebook on a new server, [source] its lines, with a breakpoint on the cell's second line, as
   * the registered debug action does; [check] gets the session, its first pause, its stop and the notebook.
   */
  private fun debug(kernel: String, source: String = """["a = 20\n", "b = a + 1\n", "print(a + b)"]""", check: (XDebugSession, CompletableFuture<Unit>, CompletableFuture<Unit>, BackedNotebookVirtualFile) -> Unit) {
    assumeTrue(ProcessBuilder(python, "-c", "import notebook, ipykernel, debugpy").start().waitFor() == 0, "$python lacks notebook, ipykernel or debugpy")
    val dir = Files.createTempDirectory("debugged")
    Files.writeString(dir.resolve("debug.ipynb"), """
      {"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [],
                  "source": $source}],
       "metadata": {"kernelspec": {"display_name": "$kernel", "language": "python", "name": "$kernel"}, "language_info": {"name": "python"}},
       "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    // a kernel spec of the same ipykernel that doesn't declare the debugger
    val spec = Files.createDirectories(dir.resolve("share/kernels/nodebug"))
    Files.writeString(spec.resolve("kernel.json"), """{"argv": ["$python", "-m", "ipykernel_launcher", "-f", "{connection_file}"], "display_name": "nodebug", "language": "python"}""")
    // and one that declares it and debugs library code too, whose frames the debugger marks "subtle"
    val libs = Files.createDirectories(dir.resolve("share/kernels/alllibs"))
    Files.writeString(libs.resolve("kernel.json"), """{"argv": ["$python", "-m", "ipykernel_launcher", "-f", "{connection_file}", "--IPythonKernel.debug_just_my_code=False"],
      "display_name": "alllibs", "language": "python", "metadata": {"debugger": true}}""")
    val port = ServerSocket(0).use { it.localPort }
    val token = UUID.randomUUID().toString()
    val server = ProcessBuilder(python, "-m", "notebook", "--no-browser", "--allow-root", "--ip=127.0.0.1", "--port=$port", "--port-retries=0",
                                "--NotebookApp.token=$token", "--notebook-dir=$dir")
      .also { it.environment()["JUPYTER_PATH"] = dir.resolve("share").toString() }
      .redirectErrorStream(true).redirectOutput(dir.resolve("server.log").toFile()).start()
    try {
      for (attempt in 1..300) {
        if (runCatching { URI("http://127.0.0.1:$port/api?token=$token").toURL().readText() }.isSuccess) break
        Thread.sleep(100)
      }
      ApplicationManager.getApplication()
      val config = JupyterConfiguredServerConfig.new("http://127.0.0.1:$port/", "server $port", JupyterTokenAuthParams(token))
      JupyterConnectionSettingsManager.getInstance().addOrUpdateConfig(config)
      // the notebook as the server's file tree opens it
      val root = JupyterRemotePath.getAuthority(config.authority)
      runBlocking { root.jupyterClient!!.connect(false) }
      val remoteFs = VirtualFileManager.getInstance().getFileSystem("jupyter-remote") as JupyterRemoteFileSystem
      val file = runBlocking { remoteFs.syncFileFromServer(root.resolve("debug.ipynb")) }!!
      val project = ProjectImpl(dir)

      val paused = CompletableFuture<Unit>()
      val stopped = CompletableFuture<Unit>()
      lateinit var session: XDebugSession
      val notebookFile = BackedNotebookVirtualFile.takeBackend(file)
      SwingUtilities.invokeAndWait {
        val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
        val cell = JupyterHelper.getPsiCell(editor, 0)!!
        // the line below the cell's marker line and its first line, as the editor's gutter sets it
        val line = editor.document.getLineNumber(cell.textRange.startOffset) + 2
        val type = XDebuggerUtil.getInstance().findBreakpointType(JupyterLineBreakpointType::class.java)!!
        (XDebuggerManager.getInstance(project).breakpointManager as XBreakpointManagerImpl).addLineBreakpoint(type, file.url, line, null)
        // what the registered debug action does for the selected cell
        val runner = JupyterDebugRunnerProvider.getSuitableDebugRunner(project, notebookFile)
        session = runner.createDebugSession(project, cell, getIntervalPointer(editor, cell)!!, notebookFile.file, runner.connectionNotifier)!!
        session.addSessionListener(object : XDebugSessionListener {
          override fun sessionPaused() { paused.complete(Unit) }
          override fun sessionStopped() { stopped.complete(Unit) }
        })
      }
      assertTrue(session.debugProcess is JupyterRemoteDebugProcess, session.debugProcess.toString())
      check(session, paused, stopped, notebookFile)
    }
    finally {
      server.destroy()
    }
  }

  /** The children a debugger tree node gets from the container, and its groups. */
  private fun children(container: XValueContainer): XValueChildrenList {
    val all = XValueChildrenList()
    container.computeChildren(object : XCompositeNode {
      override fun addChildren(children: XValueChildrenList, last: Boolean) {
        for (i in 0 until children.size()) all.add(children.getName(i), children.getValue(i))
        children.topGroups.forEach(all::addTopGroup)
      }
    })
    return all
  }
}
