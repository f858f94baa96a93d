/*
 * Creates a notebook file from a file template and fills the template properties from a supplied
 * map. It marks the new file to open with the Jupyter data-science editor provider, optionally
 * opens it, and stores the chosen template name under a given property key. Remote Jupyter files
 * are created but never opened and yield null. Other failures are logged and also yield null,
 * except IncorrectOperationException, which is rethrown.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.actions.CreateFileAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.jupyter.core.jupyter.editor.JupyterDSFileEditorProvider
import com.intellij.jupyter.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorProvider
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.util.IncorrectOperationException

internal inline fun createFileFromTemplateWithProperties(name: String,
                                                                  template: FileTemplate,
                                                                  dir: PsiDirectory,
                                                                  defaultTemplateProperty: String?,
                                                                  templateValues: Map<String, String>,
                                                                  logger: Logger,
                                                                  openFile: Boolean = true): PsiFile? {
  // MkDirs supplies the target directory and the final file name used below.
  val mkdir = CreateFileAction.MkDirs(name, dir)
  val newName = mkdir.newName
  val directory: PsiDirectory = mkdir.directory
  val project = directory.project
  try {
    val properties = FileTemplateManager.getInstance(directory.project).defaultProperties
    // Caller values replace any default template property that has the same key.
    for ((key, value) in templateValues) {
      properties[key] = value
    }

    val psiFile = FileTemplateUtil.createFromTemplate(template, newName, properties, directory).containingFile
    // The returned element is read through a smart pointer, which stays valid if the file's PSI is
    // rebuilt after opening.
    val pointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(psiFile)

    val virtualFile = psiFile.virtualFile
    virtualFile?.putUserData(FileEditorProvider.KEY, JupyterDSFileEditorProvider())
    if (virtualFile != null) {
      if (openFile && virtualFile !is JupyterRemoteVirtualFile) FileEditorManager.getInstance(project).openFile(virtualFile, true)
      if (defaultTemplateProperty != null) {
        PropertiesComponent.getInstance(project).setValue(defaultTemplateProperty, template.name)
      }

      return if (virtualFile is JupyterRemoteVirtualFile) null else pointer.element
    }

    return null
  }
  catch (e: IncorrectOperationException) {
    throw e
  }
  catch (e: Exception) {
    logger.error(e)
    return null
  }
}
