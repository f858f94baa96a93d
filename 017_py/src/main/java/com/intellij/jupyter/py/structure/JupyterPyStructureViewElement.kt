/*
 * Wraps a Python structure-view element so that navigation from the notebook structure view goes
 * through the notebook editor's structure model. Navigation prefers the PSI element's navigation
 * element and falls back to the wrapped element. It runs inside the selection manager's navigation
 * flag when the element's document has a Jupyter editor with a structure model. Children are
 * wrapped the same way, so the whole subtree behaves alike.
 */
package com.intellij.jupyter.py.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewModel
import com.intellij.navigation.ItemPresentation
import com.intellij.pom.Navigatable
import com.intellij.psi.PsiElement
import com.jetbrains.python.structureView.PyStructureViewElement

class JupyterPyStructureViewElement(private val delegate: PyStructureViewElement) : StructureViewTreeElement {
  /**
   * Falls back to the delegate itself when it holds no value.
   */
  override fun getValue(): Any = delegate.value ?: delegate
  override fun navigate(requestFocus: Boolean) {
    (value as? PsiElement)?.let { jupyterPyStructureViewElement ->
      val editor = jupyterPyStructureViewElement.containingFile?.viewProvider?.document?.let { document ->
        JupyterHelper.getJupyterEditorByDocument(document)
      }
      // Either lookup may give null, with no Jupyter editor for the document or no model stored on
      // it, and then navigation runs without the flag.
      val selectionManager =
        editor?.getUserData(JupyterStructureViewModel.JUPYTER_STRUCTURE_MODEL_KEY)?.selectionManager
      val navigatable = jupyterPyStructureViewElement.navigationElement as? Navigatable
      if (selectionManager != null) {
        selectionManager.withNavigationFlag {
          if (navigatable != null) {
            navigatable.navigate(requestFocus)
          }
          else {
            delegate.navigate(requestFocus)
          }
        }
      }
      else {
        if (navigatable != null) {
          navigatable.navigate(requestFocus)
        }
        else {
          delegate.navigate(requestFocus)
        }
      }
    } ?: delegate.navigate(requestFocus)
  }

  override fun canNavigate(): Boolean = delegate.canNavigate()
  override fun canNavigateToSource(): Boolean = delegate.canNavigateToSource()
  override fun getChildren(): Array<TreeElement> = delegate.children.map { if (it is PyStructureViewElement) JupyterPyStructureViewElement(it) else it }.toTypedArray()
  override fun getPresentation(): ItemPresentation = delegate.presentation
}
