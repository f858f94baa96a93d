/*
 * Builds a notebook of code cells, opens it in the notebook editor, and runs the Python
 * unresolved-reference inspection on the Python view of the cell document. inspect stores the
 * notebook path and the project in fields that the first test later uses to apply the fix and
 * reread the saved file, so inspect must run first in each test. The second test checks that a
 * name no module matches gets no fixes at all.
 */
package com.intellij.jupyter.py.editor

import com.intellij.codeInspection.ProblemDescriptor
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.python.inspections.unresolvedReference.PyUnresolvedReferencesInspection
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/**
 * Job 17: a module name a cell uses unimported is found by the Python plug-in's unresolved-reference inspection, whose
 * fixes the provider plugin.xml registers extends with the import in the current cell; applied, it adds the import at
 * the top of that cell.
 */
class JupyterCellImportQuickFixTest {
  /**
   * Set by inspect and passed to applyFix, so it is only valid once inspect has run in the same
   * test.
   */
  private lateinit var project: ProjectImpl
  private lateinit var path: Path

  /** The unresolved names of a notebook of the given code cells, opened in the notebook editor, as the host's highlighting finds them. */
  private fun inspect(dir: Path, vararg sources: String): List<ProblemDescriptor> {
    path = dir.resolve("imports.ipynb")
    // Each source becomes one code cell with ids c0, c1 and so on; jackson writes the source as a
    // JSON string, so the "\n" in "y = 2\nprint(...)" is escaped.
    val cells = sources.mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    // A refresh is needed so the virtual file system sees the file that java.nio has just written.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    project = ProjectImpl(dir)
    lateinit var editor: TextEditor
    SwingUtilities.invokeAndWait { editor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor }
    // The notebook document has several PSI views; the JupyterPyDialect one is the Python tree
    // that the inspection reads.
    val pyFile = PsiDocumentManager.getInstance(project).getPsiFile(editor.editor.document)!!.viewProvider.getPsi(JupyterPyDialect)
    return PyUnresolvedReferencesInspection().checkFile(pyFile).toList()
  }

  @Test
  fun `an unimported module gets its import added to the top of its cell`(@TempDir dir: Path) {
    // x and y resolve across cells, so json is the only unresolved name and single() holds.
    val problem = inspect(dir, "x = 1", "y = 2\nprint(json.dumps([x, y]))").single()
    assertEquals("json", problem.psiElement.text)
    val fix = problem.fixes.filterIsInstance<JupyterCellImportQuickFix>().single()
    assertEquals("Add 'import json' to the current cell", fix.text)
    // Applying the fix edits the document on the event thread, and saving writes it to disk so
    // that the reread sees the import.
    SwingUtilities.invokeAndWait {
      fix.applyFix(project, problem)
      FileDocumentManager.getInstance().saveAllDocuments()
    }
    // nbformat allows a source to be either a string or a list of lines, so both forms are
    // flattened to one string.
    val sources = jackson.readTree(Files.readString(path))["cells"].map { cell ->
      cell["source"].let { if (it.isArray) it.joinToString("") { line -> line.asText() } else it.asText() }
    }
    assertEquals(listOf("x = 1", "import json\ny = 2\nprint(json.dumps([x, y]))"), sources)
  }

  @Test
  fun `a name no module has, or one another cell imports, gets no import`(@TempDir dir: Path) {
    // The import in cell c0 resolves json in cell c1, leaving only the made-up name.
    val problem = inspect(dir, "import json", "json.dumps(no_such_name_here)").single()
    assertEquals("no_such_name_here", problem.psiElement.text)
    assertEquals(emptyList<Any>(), problem.fixes.toList())
  }
}
