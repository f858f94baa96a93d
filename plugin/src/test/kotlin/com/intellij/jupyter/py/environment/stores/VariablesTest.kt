package com.intellij.jupyter.py.environment.stores

import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterTaskExecutorResult
import com.jetbrains.python.debugger.PyDebugValue
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Job 13: after a cell ran on a kernel of a configured Jupyter server (started here on 127.0.0.1, as in RunCellsTest), the
 * variables view's store, refreshed as its refresh action does, lists the kernel's variables through the frame accessor.
 */
class VariablesTest {
  companion object {
    private val server = LocalNotebookServer("vars", "notebook", "ipykernel", "_pydevd_bundle")

    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()
  }

  @Test
  fun `the variables of the kernel are listed with their types and values`() {
    val (project, file, cells) = server.open("vars.ipynb", "a = 41; b = [1, 2]")
    val results = runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(cells).awaitAll() } }
    assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully), results)

    val notebook = BackedNotebookVirtualFile.takeBackend(file)
    val store = JupyterEnvironmentStore.getInstance(project)
    // the view's update on each execution is a paid feature (the edition check stays in force); its refresh action is not
    assertNull(store.updateEnvironmentState(notebook))
    store.refreshEnv(notebook)
    val list = store.getFrameVariables(notebook.originFile)!!
    val variables = (0 until list.size()).associate { list.getName(it) to list.getValue(it) as PyDebugValue }

    assertTrue(variables.keys.containsAll(listOf("a", "b")), variables.keys.toString())
    assertEquals("int", variables["a"]!!.type)
    assertEquals("41", variables["a"]!!.value)
    assertEquals("list", variables["b"]!!.type)
    assertTrue(variables["b"]!!.value.endsWith("[1, 2]"), variables["b"]!!.value)
    assertTrue(variables["b"]!!.isContainer)
  }

  @Test
  fun `a refresh before the server is up does not keep later refreshes from listing the variables`() {
    val later = LocalNotebookServer("later", "notebook", "ipykernel", "_pydevd_bundle")
    val (project, file, cells) = later.open("early.ipynb", "a = 41")
    val notebook = BackedNotebookVirtualFile.takeBackend(file)
    val store = JupyterEnvironmentStore.getInstance(project)
    // the first load finds no server to run on
    store.refreshEnv(notebook)
    later.start()
    try {
      val results = runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, file).runCells(cells).awaitAll() } }
      assertEquals(listOf(JupyterTaskExecutorResult.FinishedSuccessfully), results)
      later.awaitHelpersUnpacked()
      store.refreshEnv(notebook)
      val list = store.getFrameVariables(notebook.originFile)
      assertEquals("41", list?.let { (0 until it.size()).associate { i -> it.getName(i) to (it.getValue(i) as PyDebugValue).value }["a"] })
    }
    finally {
      later.stop()
    }
  }
}
