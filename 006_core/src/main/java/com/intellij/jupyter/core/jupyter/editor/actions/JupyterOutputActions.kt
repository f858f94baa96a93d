/*
 * Writes output bytes to a file the user chooses: writeOutput takes the project from the action
 * event, asks createFile to show a save dialog, writes the bytes to the chosen path and then
 * refreshes the matching virtual file.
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
  // Stops without writing when there is no project or the dialog gives back no file.
  val wrapper = createFile(project, defaultFileName) ?: return
  Files.write(wrapper.file.toPath(), data)
  // Asynchronous, non-recursive refresh, skipped when the wrapper has no virtual file.
  wrapper.virtualFile?.refresh(true, false)
}

private fun createFile(project: Project, defaultFileName: String): VirtualFileWrapper? {
  val descriptor = FileSaverDescriptor(JupyterBundle.message("notebook.save.output.title"), "")
  return FileChooserFactory.getInstance().createSaveFileDialog(descriptor, project).save(defaultFileName)
}
