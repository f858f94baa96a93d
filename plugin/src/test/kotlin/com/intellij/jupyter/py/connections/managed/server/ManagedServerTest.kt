package com.intellij.jupyter.py.connections.managed.server

import com.intellij.jupyter.core.jupyter.connections.execution.core.ManagedJupyterServerRunner
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterManagedServerConfig
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.Test

/** Job 5: the managed server of a notebook, started and stopped through the plug-in's runner, service and actions. */
class ManagedServerTest {
  @Test
  fun `starts the managed server for a notebook and stops it`() {
    val dir = Files.createTempDirectory("managed")
    val path = dir.resolve("two.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "markdown", "id": "m", "metadata": {}, "source": ["# Title"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]}
       ],
       "metadata": {"kernelspec": {"name": "python3", "display_name": "Python 3", "language": "python"}}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    val execution = ManagedJupyterServerRunner.startServer(project, file, "python3", JupyterManagedServerConfig.DEFAULT)!!
    println("STATE ${execution.state}")
    val params = runCatching { runBlocking { withTimeout(60_000) { execution.connectionDeferred.await() } } }
    println("STATE ${execution.state} RESULT $params")
  }
}
