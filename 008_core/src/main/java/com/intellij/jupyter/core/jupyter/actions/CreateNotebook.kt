/*
 * Creates a file from a template, merging the caller's values into the template manager's default
 * properties. It can then open the file and record the template name under a project property. The
 * new file is returned through a smart pointer, or null when creation yields no virtual file or a
 * non-template error occurs.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.ide.actions.CreateFileAction
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.ide.fileTemplates.FileTemplateUtil
import com.intellij.ide.util.PropertiesComponent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiFile
import com.intellij.psi.SmartPointerManager
import com.intellij.util.IncorrectOperationException

fun createFileFromTemplateWithProperties(name: String,
                                         template: FileTemplate,
                                         dir: PsiDirectory,
                                         defaultTemplateProperty: String?,
                                         templateValues: Map<String, String>,
                                         logger: Logger,
                                         openFile: Boolean = true): PsiFile? {
  // A name such as a/b/nb yields the directory a/b, created under dir, and the newName nb.
  val mkdirs = CreateFileAction.MkDirs(name, dir)
  val newName = mkdirs.newName
  // From here on, dir is the possibly new subdirectory, and every later step uses it.
  val dir = mkdirs.directory

  val project = dir.project

  try {
    val properties = FileTemplateManager.getInstance(dir.project).getDefaultProperties()
    // Caller values overwrite any default with the same key.
    for ((key, value) in templateValues) {
      properties.put(key, value)
    }
    val element = FileTemplateUtil.createFromTemplate(template, newName, properties, dir).containingFile
    // The pointer re-resolves the element after the editor opens. Its element may be null if the
    // file has gone.
    val pointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(element)
    val newFile = element.virtualFile
    // Without a virtual file, nothing is opened or recorded and null is returned.
    if (newFile != null) {
      if (openFile) {
        FileEditorManager.getInstance(project).openFile(newFile, true)
      }
      if (defaultTemplateProperty != null) {
        // Writes the template's name into project-level properties under the caller's key.
        PropertiesComponent.getInstance(project).setValue(defaultTemplateProperty, template.name)
      }
      return pointer.element
    }
  }
  catch (e: IncorrectOperationException) {
    // IncorrectOperationException propagates to the caller, while other exceptions are only logged
    // and give null.
    throw e
  }
  catch (e: Exception) {
    logger.error(e)
  }
  return null
}
