package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.vfs.VirtualFileWrapper
import java.nio.file.Files

/**
 * Utilities for saving user's notebooks.
 */
object FileSaveUtils {
  /**
   * Creates a save file dialog for user to choose the destination.
   * The result contains both [VirtualFile] and [File] representations if available.
   * Thus can be easily written to and processed later.
   */
  fun createSaveFile(project: Project?,
                     defaultFileName: String,
                     @NlsContexts.DialogTitle title: String,
                     extension: String? = null): VirtualFileWrapper? {
    // No extension means an empty filter string.
    val ext = extension ?: ""

    val descriptor = FileSaverDescriptor(title, "", ext)
    // Without a project no dialog is shown and null is returned.
    val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project ?: return null)

    return dialog.save(defaultFileName)
  }

  fun saveToFile(wrapper: VirtualFileWrapper?, data: ByteArray) {
    if (wrapper == null) return
    // Writes through java.nio, then refreshes the virtual file asynchronously so the IDE sees the
    // new content.
    wrapper.file?.toPath()?.let {
      Files.write(it, data)
      wrapper.virtualFile?.refresh(true, false)
    }
  }
}
