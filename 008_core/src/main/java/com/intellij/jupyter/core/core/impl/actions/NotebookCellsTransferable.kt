/*
 * Exposes NotebookCellsContents on the clipboard under two flavors: the object itself and its raw
 * text, in that order of preference.
 */
package com.intellij.jupyter.core.core.impl.actions

import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.datatransfer.UnsupportedFlavorException

class NotebookCellsTransferable(private val data: NotebookCellsContents) : Transferable {
  override fun getTransferDataFlavors(): Array<DataFlavor> {
    // A copy is returned so callers cannot change the shared companion array.
    return flavors.clone()
  }

  override fun isDataFlavorSupported(flavor: DataFlavor?): Boolean {
    return flavor != null && flavors.any { flavor.equals(it) }
  }

  /**
   * Any flavor other than the two listed throws UnsupportedFlavorException.
   */
  override fun getTransferData(flavor: DataFlavor): Any {
    return when {
      flavor.equals(NotebookCellsContents.flavor) -> data
      flavor.equals(DataFlavor.stringFlavor) -> data.rawText
      else -> throw UnsupportedFlavorException(flavor)
    }
  }

  companion object {
    private val flavors = arrayOf(NotebookCellsContents.flavor, DataFlavor.stringFlavor)
  }
}
