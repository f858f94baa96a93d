/*
 * Finds structure-view child elements for a notebook cell through an extension point. The
 * companion delegates to the first registered implementation, and the interface default returns an
 * empty list, so an implementer need only override it when it contributes elements.
 */
package com.intellij.jupyter.core.jupyter.structure

import com.intellij.ide.util.treeView.smartTree.TreeElement
import com.intellij.openapi.extensions.ExtensionPointName
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl.JupyterPsiCellImpl

interface JupyterStructureViewElementsRetriever {
  fun getStructureElements(psiCell: JupyterPsiCellImpl): List<TreeElement> {
    return emptyList()
  }

  companion object {
    fun getStructureElements(startElement: JupyterPsiCellImpl): List<TreeElement> {
      // first() throws when no implementation is registered, so at least one must be declared for
      // this extension point.
      return EP.extensionList.first().getStructureElements(startElement)
    }
    private val EP: ExtensionPointName<JupyterStructureViewElementsRetriever> =
      ExtensionPointName.create<JupyterStructureViewElementsRetriever>("com.intellij.jupyter.core.jupyterStructureViewElementsRetriever")
  }
}
