/*
 * Checks two things about usage statistics. First, the counter collectors registered under the
 * statistics extension point each have a distinct group id, one of them "jupyter.features".
 * Second, opening a three-cell notebook makes that group record a "notebook.opened" event with
 * counts of all, code, markdown and tagged cells. The event is logged asynchronously, so the test
 * polls the group's logged list for up to ten seconds.
 */
package com.intellij.jupyter.core.fus

import com.intellij.ide.plugins.PluginRegistry
import com.intellij.internal.statistic.service.fus.collectors.CounterUsagesCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Test

/** Job 24: the usage collectors plugin.xml registers are found, and opening a notebook logs the features collector's event. */
class JupyterFeaturesCollectorTest {
  @Test
  fun `opening a notebook logs notebook opened with its cell counts`() {
    // The cast fails if anything registered there is not a CounterUsagesCollector.
    val collectors = PluginRegistry.extensions("com.intellij.statistics.counterUsagesCollector").map { it as CounterUsagesCollector }
    // single throws unless exactly one collector has this group id.
    val group = collectors.single { it.getGroup().id == "jupyter.features" }.getGroup()
    // Equal sizes mean no two collectors share a group id.
    assertEquals(collectors.size, collectors.map { it.getGroup().id }.toSet().size, "each collector has a group of its own")

    val dir = Files.createTempDirectory("fus")
    val path = dir.resolve("opened.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [], "source": ["x = 1"]},
        {"cell_type": "code", "execution_count": null, "id": "b", "metadata": {"tags": ["t"]}, "outputs": [], "source": ["y = 2"]},
        {"cell_type": "markdown", "id": "c", "metadata": {}, "source": ["# Notes"]}
       ],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait { FileEditorManager.getInstance(project).openFile(file, true) }

    // The collector logs from a coroutine of its manager's service.
    val deadline = System.currentTimeMillis() + 10_000
    var opened: Map<String, Any?>? = null
    while (opened == null && System.currentTimeMillis() < deadline) {
      // Takes the latest such event and maps its field names to their values. The list is read
      // under its own lock because the logging coroutine writes to it.
      opened = synchronized(group.logged) { group.logged.lastOrNull { it.first == "notebook.opened" } }
        ?.second?.associate { it.field.name to it.data }
      if (opened == null) Thread.sleep(50)
    }
    assertNotNull(opened, "notebook.opened was logged")
    // Cells a and b are code, c is markdown, and only b has tags, giving 3, 2, 1 and 1.
    assertEquals(3, opened!!["cell_count"])
    assertEquals(2, opened["cell_code_count"])
    assertEquals(1, opened["cell_markdown_count"])
    assertEquals(1, opened["cell_with_tags_count"])
  }
}
