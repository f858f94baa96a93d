/*
 * Collects structure-view tree elements for one notebook cell by walking the top-level children of
 * the file's JupyterPyDialect tree and keeping only those lying wholly inside the cell's text
 * range. Each kept child goes to createDelegate, which adds nothing for non-Python elements.
 */
package com.intellij.jupyter.py.structure

import com.intellij.ide.structureView.StructureViewTreeElement
import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.jupyter.core.jupyter.structure.JupyterStructureViewElementsRetriever
import com.intellij.jupyter.py.psi.JupyterPyDialect
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.python.psi.PyElement
import com.jetbrains.python.structureView.PyStructureViewElement
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

internal class JupyterPyStructureViewElementsRetriever : JupyterStructureViewElementsRetriever {
  override fun getStructureElements(psiCell: JupyterPsiCellImpl): List<TreeElement> {
    // If the view provider has no tree for JupyterPyDialect, the cell shows an empty structure.
    val psi = psiCell.containingFile.viewProvider.getPsi(JupyterPyDialect) ?: return emptyList()
    val psiFile = psi
    val cellRange = psiCell.textRange
    val result = mutableListOf<TreeElement>()
    var child = psiFile.firstChild
    while (child != null) {
      // This is a containment test. A child at 10..30 is kept for a cell at 5..40 but dropped for
      // a cell at 15..40, so an element crossing a cell boundary belongs to neither cell.
      if (child.textRange.startOffset >= cellRange.startOffset && child.textRange.endOffset <= cellRange.endOffset) {
        createDelegate(child, result)
      }
      child = child.nextSibling
    }
    return result
  }

  private fun createDelegate(startElement: PsiElement, result: MutableList<TreeElement>) {
    if (startElement !is PyElement) {
      return
    }
    if (startElement.name != null) {
      result.add(PyStructureViewElement(startElement))
    }
    else {
      // Unnamed elements contribute their children directly
      result.addAll(PyStructureViewElement(startElement).children)
    }
  }
}
