/*
 * Opens a one-cell notebook in a fresh project and walks the notebook editor's Swing component
 * tree. It checks that the tree holds exactly one toolbar, that its visible buttons carry the
 * expected registered action ids and that it exposes a restart-kernel button. It also checks that
 * the gutter's popup group is the registered gutter group and that the cell-type conversion group
 * offers all three conversions. Every step runs inside one invokeAndWait, so opening the editor
 * and reading its components happen on the event dispatch thread.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.actionSystem.ActionGroup
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.impl.ActionButton
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import java.awt.Component
import java.awt.Container
import java.nio.file.Files
import javax.swing.SwingUtilities
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** Job 1: the notebook editor's component holds its toolbar, made of the groups plugin.xml declares, and its gutter menu. */
class JupyterFileEditorToolbarTest {
  @Test
  fun `the notebook editor shows its toolbar with the registered groups' actions`() {
    // A new temporary directory per run keeps the notebook path and the project base apart from
    // other runs.
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("toolbar.ipynb")
    Files.writeString(path, """
      {"cells": [{"cell_type": "code", "execution_count": null, "id": "c", "metadata": {}, "outputs": [], "source": ["x = 1"]}],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    // Called ahead of the file system and editor lookups below; its return value is not used.
    ApplicationManager.getApplication()
    // The refresh lets the virtual file system see the file just written; `!!` fails the test if
    // it is still not found.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    SwingUtilities.invokeAndWait {
      // single() requires exactly one editor for the file, and the cast fails unless that editor
      // is a JupyterFileEditor.
      val fileEditor = FileEditorManager.getInstance(ProjectImpl(dir)).openFile(file, true).single() as JupyterFileEditor
      // Yields the component itself, then every descendant depth-first and lazily; a component
      // that is not a Container yields only itself.
      fun Component.all(): Sequence<Component> = sequenceOf(this) + ((this as? Container)?.components.orEmpty().asSequence().flatMap { it.all() })
      // single() fails on zero toolbars as well as on more than one.
      val toolbar = fileEditor.component.all().filterIsInstance<JupyterFileEditorToolbar>().single()
      // Hidden buttons are dropped, so an action that is present but not visible counts as missing
      // below.
      val ids = toolbar.all().filterIsInstance<ActionButton>().filter { it.isVisible }.map { ActionManager.getInstance().getId(it.action) }.toList()
      // the left group: the kernel's actions, the cell commands and the cell type combo box; the right one: the server, the kernel and more
      for (id in listOf("JupyterRestartKernelAction", "NotebookInsertCellBelowToolbarAction", "NotebookSelectCellAboveAction", "JupyterCellTypeComboBox",
                        "JupyterServerChooserAction", "JupyterEditorRightToolbarAdditionalActions")) {
        // The message shows the missing id next to the full list of ids that were found.
        assertTrue(id in ids, "$id in $ids")
      }
      assertNotNull(toolbar.getRestartKernelActionButton())
      // The gutter must hold the very group registered under this id, not just a group with the
      // same children.
      assertEquals(ActionManager.getInstance().getAction("JupyterEditorGutterPopupActions"), (fileEditor.editor as EditorEx).gutterComponentEx.gutterPopupGroup)
      // the combo box offers the conversions to each cell type
      val conversions = (ActionManager.getInstance().getAction("JupyterConvertCellActions") as ActionGroup).getChildren(null).map { ActionManager.getInstance().getId(it) }
      // getChildren is called without an event, and containsAll lets the group hold further
      // children beyond the three checked.
      assertTrue(conversions.containsAll(listOf("NotebookConvertToCodeCellAction", "NotebookConvertToMarkdownCellAction", "JupyterConvertToRawCellAction")), "$conversions")
    }
  }
}
