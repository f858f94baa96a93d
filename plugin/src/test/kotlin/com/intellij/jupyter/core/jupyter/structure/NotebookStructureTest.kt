/*
 * Checks the Jupyter structure view and its run-section action against a real notebook opened in a
 * project over a temp folder. The first test builds the registered factory's view over the open
 * editor and reads heading titles from its Swing tree. For each selected node, it updates the
 * action and collects the code-cell ordinals that node covers. The second test builds only the
 * model, reads the root's children, fires an update, and maps a cell interval back to an element.
 * All editor and tree work runs in SwingUtilities.invokeAndWait, which hands any assertion error
 * back to the test thread wrapped in an InvocationTargetException.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.structureView.TreeBasedStructureViewBuilder
import com.intellij.ide.structureView.newStructureView.StructureViewComponent
import com.intellij.ide.util.treeView.smartTree.TreeElementWrapper
import com.intellij.lang.PsiStructureViewFactory
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.ActionUiKind
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.impl.ProjectImpl
import com.intellij.openapi.vfs.LocalFileSystem
import com.intellij.psi.PsiManager
import java.nio.file.Files
import javax.swing.SwingUtilities
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/**
 * Job 8: the structure view plugin.xml registers for the Jupyter language shows a notebook's headings as a tree, and
 * the registered run-section action takes the code cells under the heading selected in it.
 */
class NotebookStructureTest {
  @Test
  fun `headings nest in the structure view and a section run takes the code cells under its heading`() {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("sections.ipynb")
    // The text goes into a JSON string unescaped, so it must hold no double quote or backslash; md
    // makes a markdown cell, code an unexecuted code cell with no outputs.
    fun md(id: String, text: String) = """{"cell_type": "markdown", "id": "$id", "metadata": {}, "source": ["$text"]}"""
    fun code(id: String, text: String) = """{"cell_type": "code", "execution_count": null, "id": "$id", "metadata": {}, "outputs": [], "source": ["$text"]}"""
    // Cell ordinals follow list order: 0 is "# Intro", 1 is code, 2 is "## Load", 3 and 4 are
    // code, 5 is "## Plot" and 6 is code; the assertions below name code cells by these numbers.
    Files.writeString(path, """
      {"cells": [${listOf(md("m0", "# Intro"), code("c1", "x = 1"), md("m2", "## Load"), code("c3", "a = 1"), code("c4", "b = 2"),
                          md("m5", "## Plot"), code("c6", "c = 3")).joinToString(",")}],
       "metadata": {}, "nbformat": 4, "nbformat_minor": 5}
    """.trimIndent())
    ApplicationManager.getApplication()
    // Refreshing makes the virtual file system see the file just written; the !! fails the test if
    // it is still not found.
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      // single() requires the open call to yield exactly one editor, and the cast requires that
      // editor to be a text editor.
      val fileEditor = FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor
      val psiFile = PsiManager.getInstance(project).findFile(file)!!
      // The factory is the one registered under the PSI file's language id; single throws if none
      // or several are registered.
      val factory = PsiStructureViewFactory.EP_NAME.extensionList.single { it.key == psiFile.language.id }.instance
      val builder = factory.getStructureViewBuilder(psiFile) as TreeBasedStructureViewBuilder
      val view = builder.createStructureView(fileEditor, project, builder.createStructureViewModel(fileEditor.editor)) as StructureViewComponent
      val tree = view.tree
      val root = tree.model.root as DefaultMutableTreeNode
      // A leaf yields its presentable text, and a node with children yields a pair of its text and
      // its children's titles, so the tree's shape becomes nested lists.
      fun titles(node: DefaultMutableTreeNode): List<Any> = node.children().toList().map { child ->
        val element = ((child as DefaultMutableTreeNode).userObject as TreeElementWrapper).value
        if (child.childCount == 0) element.presentation.presentableText!! else element.presentation.presentableText!! to titles(child)
      }
      // Only headings become nodes: the level-two headings nest under the level-one heading and
      // carry its number as a prefix, while no code cell appears.
      assertEquals(listOf("1. Intro" to listOf("1.1. Load", "1.2. Plot")), titles(root))

      val action = ActionManager.getInstance().getAction("JupyterRunSectionAction")
      // Selects the node, or clears the selection for null, then updates the action with the tree
      // as context component so it reads that selection. It returns whether the action is enabled
      // and the ordinals the node's element collects, which are empty for null.
      fun runSection(node: DefaultMutableTreeNode?): Pair<Boolean, List<Int>> {
        tree.selectionPath = node?.let { TreePath(it.path) }
        val context = SimpleDataContext.builder().add(CommonDataKeys.PROJECT, project).add(PlatformCoreDataKeys.CONTEXT_COMPONENT, tree).build()
        val event = AnActionEvent.createEvent(context, action.templatePresentation.clone(), ActionPlaces.UNKNOWN, ActionUiKind.NONE, null)
        action.update(event)
        val element = node?.let { (it.userObject as TreeElementWrapper).value as JupyterStructureViewCellElement }
        // The ordinals come from the element rather than from performing the action, so no code is
        // run.
        return event.presentation.isEnabled to (element?.collectAllRelatedIntervals()?.map { it.ordinal } ?: emptyList())
      }
      val intro = root.firstChild as DefaultMutableTreeNode
      // Intro covers every code cell after it up to the end: 1, 3, 4 and 6, skipping the heading
      // cells 0, 2 and 5.
      assertEquals(true to listOf(1, 3, 4, 6), runSection(intro))
      // Load stops at the next heading of its level, Plot at ordinal 5, leaving 3 and 4, while
      // Plot runs to the end and takes only 6.
      assertEquals(true to listOf(3, 4), runSection(intro.firstChild as DefaultMutableTreeNode))
      assertEquals(true to listOf(6), runSection(intro.lastChild as DefaultMutableTreeNode))
      // With nothing selected the action is disabled.
      assertFalse(runSection(null).first)
    }
  }

  @Test
  fun `after a model update a cell maps to its element in the rebuilt tree alone`() {
    val dir = Files.createTempDirectory("nb")
    val path = dir.resolve("update.ipynb")
    Files.writeString(path, """{"cells": [{"cell_type": "markdown", "id": "m0", "metadata": {}, "source": ["# Intro"]}], "metadata": {}, "nbformat": 4, "nbformat_minor": 5}""")
    ApplicationManager.getApplication()
    val file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path)!!
    val project = ProjectImpl(dir)
    SwingUtilities.invokeAndWait {
      val editor = (FileEditorManager.getInstance(project).openFile(file, true).single() as TextEditor).editor
      val psiFile = PsiManager.getInstance(project).findFile(file)!!
      val factory = PsiStructureViewFactory.EP_NAME.extensionList.single { it.key == psiFile.language.id }.instance
      val model = (factory.getStructureViewBuilder(psiFile) as TreeBasedStructureViewBuilder).createStructureViewModel(editor) as JupyterStructureViewModel
      val root = model.root
      // This first read builds the elements that the update replaces; its result is dropped.
      root.children
      // the host rebuilds the tree on a model update, asking the root for its children again
      model.fireModelUpdate()
      val heading = root.children.single()
      // The cell's interval must map to a list holding only the element from the second read, so
      // the test fails if an element of the first build is still returned.
      assertEquals(listOf(heading), model.getComponentsByInterval(NotebookCellLines.get(editor.document).intervals.single()))
    }
  }
}
