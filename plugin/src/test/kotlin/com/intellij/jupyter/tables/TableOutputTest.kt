/*
 * Writes a one-cell notebook whose execute_result carries a data resource payload, opens it in a
 * project rooted at its temporary directory, and follows that output to a registered table. On the
 * Swing thread, the cell's interval goes through the registered output extractors, and the one
 * table key is checked and handed to a table output component. Afterwards the test polls the
 * project's table manager and checks the table's names, columns and rows.
 */
package com.intellij.jupyter.tables

import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.outputs.NotebookOutputDataKeyExtractor
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.scientific.tables.DSTableDataManager
import java.awt.event.ContainerAdapter
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 18: a data frame's output (data resource display data) becomes a table output key and, in the table output component, a table with its rows. */
class TableOutputTest {
  @Test
  fun `a data frame output gives a table with its rows`() {
    val dir = Files.createTempDirectory("tables")
    val path = dir.resolve("frame.ipynb")
    Files.writeString(path, """
      {"cells": [{"cell_type": "code", "execution_count": 3, "id": "t", "metadata": {}, "source": ["df"],
        "outputs": [{"output_type": "execute_result", "execution_count": 3, "metadata": {},
          "data": {"text/plain": ["   name  n\n", "0   ann  1\n", "1   bob  2"],
                   "application/vnd.dataresource+json": {
                     "schema": {"fields": [{"name": "index", "type": "integer"}, {"name": "name", "type": "string"},
                                           {"name": "n", "type": "integer"}], "primaryKey": ["index"]},
                     "data": [{"index": 0, "name": "ann", "n": 1}, {"index": 1, "name": "bob", "n": 2}]}}}]}],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    // The refresh makes the file just written through java.nio visible to the virtual file system;
    // a null fails the test at the !!.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // invokeAndWait blocks until the editor work ends and rethrows a failed assertion wrapped, so
    // the test still fails.
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor as EditorImpl
      val interval = NotebookCellLines.get(editor).intervals.single()
      // The output keys of the cell, as plugin.xml's output extractors give them.
      val keys = NotebookOutputDataKeyExtractor.EP_NAME.extensionList.firstNotNullOf { it.extract(editor, interval) }
      val key = keys.filterIsInstance<JupyterTableOutputDataKey>().single()
      // Ordinal 0 is the only cell, and 3 is that cell's "execution_count" in the JSON.
      assertEquals(0, key.cellOrdinal)
      assertEquals(3, key.executionCount)
      // The table is not read here: the loop below waits for it, so the test does not rely on
      // addData registering it before it returns.
      JupyterTableOutputComponent(editor).addData(editor, key, isDynamicTable = false, isLastComponent = true, object : ContainerAdapter() {})
    }
    val tables = DSTableDataManager.getInstance(project).tables
    val end = System.currentTimeMillis() + 10_000
    // Polls every 50 ms for up to 10 s, re-reading the same map; if it stays empty, single() below
    // throws.
    while (tables.isEmpty() && System.currentTimeMillis() < end) Thread.sleep(50)
    val table = tables.values.single()
    assertEquals("Out[3]", table.outputData.contentName)
    // Both names come from execution count 3; the output name also carries frame, the stem of
    // frame.ipynb.
    assertEquals("frame: Out 3", table.outputData.outputName)
    assertEquals(listOf("index", "name", "n"), table.columnNames)
    // Values compare as strings, so the integers 0 and 1 in the data become "0" and "1".
    assertEquals(listOf(listOf("0", "ann", "1"), listOf("1", "bob", "2")), table.rows)
  }
}
