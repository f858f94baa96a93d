package com.intellij.jupyter.py.editor

import com.intellij.jupyter.core.executor.LocalNotebookServer
import com.intellij.codeInsight.completion.CompletionContributor
import com.intellij.codeInsight.completion.CompletionParameters
import com.intellij.codeInsight.completion.CompletionResultSet
import com.intellij.codeInsight.lookup.LookupElement
import com.intellij.jupyter.core.editor.getAllIntervalPointers
import com.intellij.jupyter.core.executor.JupyterExecutionManager
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiDocumentManager
import com.jetbrains.python.psi.PyUtil
import java.nio.file.Files
import java.nio.file.Path
import javax.swing.SwingUtilities
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.Test

/**
 * Job 15: completion in a notebook's code cell asks the kernel (a complete_request over the notebook's session, on a
 * configured server started here on 127.0.0.1 as in RunCellsTest) through the contributors plugin.xml registers for the
 * cells' language.
 */
class KernelCompletionTest {
  companion object {
    /**
     * One server serves both tests; it starts once before them and stops after them.
     */
    private val server = LocalNotebookServer("nb")
    private val dir: Path = server.dir

    @BeforeAll @JvmStatic
    fun startServer() = server.start()

    @AfterAll @JvmStatic
    fun stopServer() = server.stop()
  }

  @Test
  fun `completing a module's attribute offers the kernel's matches`() {
    val (editor, project) = open("import math", "math.fl")
    // Only the first cell runs, so the kernel has imported math before completion is asked. The 25
    // s limit makes a stuck kernel fail the test instead of hanging it.
    runBlocking { withTimeout(25_000) { JupyterExecutionManager.getInstance(project, editor.virtualFile!!).runCells(getAllIntervalPointers(editor).take(1)).awaitAll() } }
    // The offset is the end of the document, which is the end of the last cell, right after
    // "math.fl".
    val offered = complete(editor, project, editor.document.textLength)
    assertTrue("floor" in offered, offered.toString())
  }

  @Test
  fun `a notebook whose kernel has not started gets no kernel matches`() {
    val (editor, project) = open("import math", "math.fl")
    // No cell ran here, so the notebook has no kernel session, and the contributor must add
    // nothing rather than fail.
    assertEquals(emptyList<String>(), complete(editor, project, editor.document.textLength))
  }

  private val Editor.virtualFile get() = com.intellij.openapi.fileEditor.FileDocumentManager.getInstance().getFile(document)

  /** A notebook of code cells, opened in the notebook editor, whose configured server is the one started here. */
  private fun open(vararg sources: String): Pair<Editor, ProjectImpl> {
    // Each call gets its own temporary notebook, so the two tests never share a file.
    val path = Files.createTempFile(dir, "complete", ".ipynb")
    val cells = sources.mapIndexed { i, source ->
      """{"cell_type": "code", "execution_count": null, "id": "c$i", "metadata": {}, "outputs": [], "source": ${jackson.writeValueAsString(source)}}"""
    }
    Files.writeString(path, """{"cells": [${cells.joinToString()}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    // Kernel completion is switched on before the editor opens; the first test's match depends on
    // it.
    System.setProperty("jupyter.runtime.completion.enabled", "true")
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    // The notebook is tied to the local server before its editor opens, so running cells reaches
    // this server.
    server.configureFor(file)
    lateinit var editor: Editor
    // The editor opens on the event thread. single() fails unless exactly one editor opens.
    SwingUtilities.invokeAndWait { editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor }
    return editor to project
  }

  /** What the contributors registered for the cells' language offer at the offset, as the host's completion asks them. */
  private fun complete(editor: Editor, project: ProjectImpl, offset: Int): List<String> {
    val offered = mutableListOf<String>()
    // Lookup strings are collected as they are added. Returning this from withPrefixMatcher
    // applies no prefix filter, so the list holds all that the contributor offered.
    val result = object : CompletionResultSet() {
      override fun addElement(element: LookupElement) { offered += element.lookupString }
      override fun withPrefixMatcher(prefix: String): CompletionResultSet = this
    }
    SwingUtilities.invokeAndWait { editor.caretModel.moveToOffset(offset) }
    // Completion is asked against the cells' language view, JupyterPyDialect, not the file's base
    // language.
    val file = PsiDocumentManager.getInstance(project).getPsiFile(editor.document)!!.viewProvider.getPsi(JupyterPyDialect)
    val parameters = CompletionParameters(editor, offset, file, PyUtil.findElementAtOffset(file, offset))
    // the kernel's contributor among those registered for the language (the magic commands one reads the notebook's cell tree)
    CompletionContributor.forLanguage(JupyterPyDialect).filterIsInstance<JupyterPythonRuntimeCompletionContributor>().single().fillCompletionVariants(parameters, result)
    return offered
  }
}
