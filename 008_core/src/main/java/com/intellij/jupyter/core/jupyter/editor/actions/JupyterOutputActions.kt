/*
 * Asks the user where to save an output and writes the given bytes there. It is shared by the
 * save-output actions.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileWrapper

import java.nio.file.Files

internal fun writeOutput(e: AnActionEvent, data: ByteArray, defaultFileName: String) {
  val project = e.project ?: return
  // A cancelled save dialog yields null, and the write is silently skipped.
  val wrapper = createFile(project, defaultFileName) ?: return
  // Creates the file, or overwrites it if it exists, with the raw bytes.
  Files.write(wrapper.file.toPath(), data)
  // Asynchronous, non-recursive refresh, so the IDE's file view picks up the new content.
  wrapper.virtualFile?.refresh(true, false)
}

private fun createFile(project: Project, defaultFileName: String): VirtualFileWrapper? {
  val descriptor = FileSaverDescriptor(JupyterBundle.message("notebook.save.output.title"), "")
  val dialog = FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project)
  return dialog.save(defaultFileName)
}
