package com.intellij.jupyter.py.connections.execution.core

import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Job 13 on a configured server (started here on 127.0.0.1, as in RunCellsTest): the session the run path makes is the one
 * the registered session listener's library setup finds, so the variables view's helpers are uploaded to the server and
 * unpacked there by the kernel.
 */
class RemoteVariablesLibsTest {
  companion object {
    private val server = LocalNotebookServer("libs")

    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()
  }

  @Test
  fun `once a cell ran, the helper libraries are unpacked in the server's root`() {
    val (project, file, cells) = server.open("libs.ipynb", "a = 1")
    val results = runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(cells).awaitAll() } }
    assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully), results)

    server.awaitHelpersUnpacked()
  }
}
