/*
 * Gets the dropped files from a drag-and-drop event. It tries the IDE's attached object first,
 * then a Java file-list transfer flavor.
 */
package com.intellij.jupyter.core.jupyter.data.input

import com.intellij.ide.dnd.DnDEvent
import com.intellij.ide.dnd.FileCopyPasteUtil
import java.io.File

internal fun DnDEvent.extractFilesFromDnDEvent(): List<File> {
  val attachedObject = attachedObject
  // The attached object is used only when a file-list flavor is available for this event.
  if (attachedObject != null && FileCopyPasteUtil.isFileListFlavorAvailable(this)) {
    return FileCopyPasteUtil.getFileListFromAttachedObject(attachedObject)
  }
  else {
    // Falls back to the first Java file-list flavor and drops non-File entries. A missing flavor
    // or non-list data gives an empty list.
    val javaFileListType = transferDataFlavors?.firstOrNull { it.isFlavorJavaFileListType }
    return if (javaFileListType != null) {
      (getTransferData(javaFileListType) as? List<*>)?.filterIsInstance<File>() ?: emptyList()
    }
    else {
      emptyList()
    }
  }
}

private const val DATA_IMPORT_TOOLBAR_HEIGHT: Int = 30
