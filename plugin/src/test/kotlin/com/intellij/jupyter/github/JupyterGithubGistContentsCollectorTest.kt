/*
 * Writes a three-cell notebook, opens it, and passes the editor to the gist contents collector
 * with a selection spanning all three cells. It then calls the collector with no editor to get the
 * whole file. The selection yields one Python file of cell text, and the whole file yields the
 * notebook JSON with its cells in order.
 */
package com.intellij.jupyter.github

import com.intellij.jupyter.core.jackson
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.jetbrains.plugins.github.DefaultGithubGistContentsCollector
import org.jetbrains.plugins.github.api.data.request.GithubGistRequest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

/** Job 23: what a gist of a notebook holds, through the gist contents collector plugin.xml registers. */
class JupyterGithubGistContentsCollectorTest {
  @Test
  fun `a selection over cells gives the cells' text without cell markers, a notebook file its json`() {
    val dir = Files.createTempDirectory("gist")
    val path = dir.resolve("analysis.ipynb")
    Files.writeString(path, """
      {"cells": [
        {"cell_type": "code", "execution_count": null, "id": "a", "metadata": {}, "outputs": [], "source": ["x = 1"]},
        {"cell_type": "markdown", "id": "b", "metadata": {}, "source": ["# Notes"]},
        {"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["y = 2"]}
       ],
       "metadata": {"language_info": {"name": "python"}}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    var selected: List<GithubGistRequest.FileContent>? = null
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
      val text = editor.document.text
      // The selection runs from the start of the first cell's source to the end of the last one's,
      // since 5 is the length of "y = 2".
      editor.selectionModel.setSelection(text.indexOf("x = 1"), text.indexOf("y = 2") + 5)
      selected = DefaultGithubGistContentsCollector.collectContents(editor, file)
    }
    // Cell sources, the markdown one included, are joined by a blank line, and the file takes the
    // notebook's name with a .py extension.
    assertEquals(listOf(GithubGistRequest.FileContent("analysis.py", "x = 1\n\n# Notes\n\ny = 2")), selected)

    // With a null editor the collector gives a single file, the notebook itself.
    val whole = DefaultGithubGistContentsCollector.collectContents(null, file).single()
    assertEquals("analysis.ipynb", whole.fileName)
    // The content is parsed back as JSON to check the cell ids in their order.
    val cells = jackson.readTree(whole.content)["cells"].toList()
    assertEquals(listOf("a", "b", "c"), cells.map { it["id"].asText() })
  }
}
