/*
 * Provides a base for IDE actions that turn a file into another language, with subclasses
 * supplying the two languages, how files are picked, when the action applies and the conversion
 * itself. `update` shows the target file type's icon and hides the action unless `isSupported`
 * holds. `actionPerformed` opens a save dialog for each picked file on the EDT and hands every
 * chosen output file to `doConversion`.
 */
package com.intellij.jupyter.core.jupyter.actions.convert

import com.intellij.lang.Language
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.application.EDT
import com.intellij.openapi.fileChooser.FileChooserFactory
import com.intellij.openapi.fileChooser.FileSaverDescriptor
import com.intellij.openapi.progress.currentThreadCoroutineScope
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

abstract class ConvertAction : AnAction(), DumbAware {
  abstract val sourceLanguage: Language
  abstract val targetLanguage: Language

  /**
   * Runs on a background thread because `getActionUpdateThread` returns BGT, so `isSupported` must
   * not require the EDT.
   */
  final override fun update(e: AnActionEvent) {
    e.presentation.icon = targetLanguage.associatedFileType?.icon

    e.presentation.isEnabledAndVisible = isSupported(e)
  }

  protected abstract fun getFile(e: AnActionEvent): List<VirtualFile>?

  protected abstract fun isSupported(e: AnActionEvent): Boolean

  /**
   * Suspends inside the EDT coroutine, so each conversion finishes before the next file's save
   * dialog appears.
   */
  protected abstract suspend fun doConversion(project: Project, source: VirtualFile, output: VirtualFile)

  final override fun actionPerformed(e: AnActionEvent) {
    val sourceFiles = getFile(e) ?: return
    val project = e.project ?: return

    // The action does nothing when the target language has no associated file type.
    val extension = targetLanguage.associatedFileType?.defaultExtension ?: return

    val fileDescriptor = FileSaverDescriptor(templateText.toString(), "", extension)
    val fileSaverDialog = FileChooserFactory.getInstance().createSaveFileDialog(fileDescriptor, project)

    // A file without a parent directory, a cancelled dialog or an unresolved output file skips
    // only that file; the remaining files are still processed.
    currentThreadCoroutineScope().launch(Dispatchers.EDT) {
      sourceFiles.forEach { sourceFile ->
        val baseDir = sourceFile.parent ?: return@forEach

        // Suggests the source name with the target extension, e.g. "data.ipynb" with extension
        // "py" becomes "data.py".
        val fileToSave = fileSaverDialog.save(baseDir, sourceFile.nameWithoutExtension + "." + extension) ?: return@forEach

        val virtualFile = fileToSave.getVirtualFile(true) ?: return@forEach

        doConversion(project, sourceFile, virtualFile)
      }
    }
  }

  final override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }
}
