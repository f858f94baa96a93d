/*
 * Converts a notebook file into a file of another language. The subclass supplies the source file,
 * decides whether the action applies, reads the cells and writes them out. update runs on a
 * background thread and shows the action only when isSupported agrees, using the target file
 * type's icon. actionPerformed asks for a save location next to the source file and loads the
 * contents on the calling thread. It then writes them inside a write action started through
 * launchBackground.
 */
package com.intellij.jupyter.core.jupyter.actions.convert

import com.intellij.jupyter.core.core.impl.actions.NotebookCellsContents
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.writeAction
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.fileChooser.FileSaverDialog
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

abstract class ConvertAction : AnAction(), DumbAware {
  abstract val targetLanguage: Language
  abstract val sourceLanguage: Language

  /**
   * Returning null makes actionPerformed stop without writing anything.
   */
  abstract fun loadContents(virtualFile: VirtualFile): NotebookCellsContents?

  abstract fun writeContents(virtualFile: VirtualFile, content: NotebookCellsContents, project: Project?)

  final override fun update(e: AnActionEvent) {
    e.presentation.icon = targetLanguage.associatedFileType?.icon
    e.presentation.isEnabledAndVisible = isSupported(e)
  }

  protected abstract fun getFile(e: AnActionEvent): VirtualFile?

  protected abstract fun isSupported(e: AnActionEvent): Boolean

  final override fun actionPerformed(e: AnActionEvent) {
    val file = getFile(e) ?: return
    val fileType = targetLanguage.associatedFileType ?: return
    val extension = fileType.defaultExtension ?: return
    val fileChooserDescriptor = FileSaverDescriptor(templateText.toString(), "", extension)
    val dialog: FileSaverDialog = FileChooserFactory.getInstance()
                   .createSaveFileDialog(
                     fileChooserDescriptor,
                     e.project
                   )
    // The dialog opens in the source's folder with the source name and the new extension, so
    // data.a with extension b gives data.b. A source without a parent, or a cancelled dialog, ends
    // the action.
    val fileWrapper = dialog.save(file.parent ?: return, "${file.nameWithoutExtension}.$extension") ?: return
    // Reading happens before the background job, so a failed read stops the action before any file
    // is created.
    val content = loadContents(file) ?: return
    launchBackground {
      writeAction {
        // getVirtualFile(true) creates the chosen file if it is absent, and VFS changes require
        // the surrounding write action.
        val virtualFile = fileWrapper.getVirtualFile(true) ?: return@writeAction
        writeContents(virtualFile, content, e.project)
      }
    }
  }

  /**
   * update calls isSupported on this thread, so implementations must not depend on the EDT.
   */
  final override fun getActionUpdateThread() = ActionUpdateThread.BGT
}
