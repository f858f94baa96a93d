/*
 * Builds the structure-view entries for one notebook cell from the notebook's Python dialect PSI.
 * It walks the top-level children of that PSI, keeps those lying wholly inside the cell's text
 * range, and turns each Python element into wrapped structure elements.
 */
package com.intellij.jupyter.py.structure

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewElementsRetriever
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.psi.PsiElement
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.structureView.PyStructureViewElement
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

/**
 * Retrieve tree elements from the cell using `PyStructureViewElement`.
 */
class JupyterPyStructureViewElementsRetriever : JupyterStructureViewElementsRetriever {
  override fun getStructureElements(psiCell: JupyterPsiCellImpl): List<TreeElement> {
    // Without a Python dialect PSI for the file, the cell contributes nothing.
    val psi = psiCell.containingFile.viewProvider.getPsi(JupyterPyDialect) ?: return emptyList()
    val psiCellRange = psiCell.textRange

    val structureElements = mutableListOf<TreeElement>()
    var psiElement: PsiElement? = psi.firstChild
    while (psiElement != null) {
      val psiElementRange = psiElement.textRange
      // Only the top level is scanned, and an element straddling the cell boundary is skipped:
      // range 10..50 against a cell at 0..40 fails the end check.
      if ((psiElementRange.startOffset >= psiCellRange.startOffset) &&
          (psiElementRange.endOffset <= psiCellRange.endOffset)) {
        createDelegate(psiElement, structureElements)
      }
      psiElement = psiElement.nextSibling
    }
    return structureElements
  }

  private fun createDelegate(psiElement: PsiElement, treeElements: MutableList<TreeElement>) {
    // Non-Python elements add nothing.
    if (psiElement !is PyElement) return

    treeElements.addAll(
      // named elements are shown themselves, unnamed ones contribute their children
      (if (psiElement.name != null) listOf(PyStructureViewElement(psiElement))
      else PyStructureViewElement(psiElement).children.toList())
        .map { if (it is PyStructureViewElement) JupyterPyStructureViewElement(it) else it }
    )
  }
}
