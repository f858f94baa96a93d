@file:JvmName("JupyterDataInputCellToolbarInlayControllerKt")

package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.FileCopyPasteUtil
import com.intellij.ui.components.panels.NonOpaquePanel
import java.awt.Cursor
import java.io.File
import javax.swing.JComponent

private const val DATA_IMPORT_TOOLBAR_HEIGHT = 30

/**
 * Wraps the component into a non-opaque panel that shows the default cursor.
 */
internal fun fixComponent(component: JComponent): JComponent {
  // Keeps the default cursor over the panel even where surrounding editor areas set another
  // cursor.
  val panel = NonOpaquePanel(component)
  panel.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
  return panel
}

/**
 * Returns an empty list, never null, when the drag carries no file list.
 */
internal fun extractFilesFromDnDEvent(event: DnDEvent): List<File> =
  if (event.attachedObject != null && FileCopyPasteUtil.isFileListFlavorAvailable(event)) {
    // Used only when the attached object exists and offers the file-list flavor.
    FileCopyPasteUtil.getFileListFromAttachedObject(event.attachedObject)
  }
  else {
    // Fall back to reading the file list directly from the transfer data
    event.transferDataFlavors
      ?.firstOrNull { it.isFlavorJavaFileListType }
      ?.let { flavor -> event.getTransferData(flavor) as? List<*> }
    ?.filterIsInstance<File>()
    .orEmpty()
  }
