/*
 * Fills an empty notebook file with the internal "Jupyter Notebook" template. The text is rendered
 * with default template properties overlaid by values built from the file's parent directory, then
 * written as bytes inside a write action on the UI thread.
 */
package com.intellij.jupyter.py.core

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.jupyter.core.core.impl.file.JupyterTemplateNotebookFileCreator
import com.intellij.jupyter.py.actions.JupyterCreateFileAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.util.PsiUtilCore

class PythonJupyterTemplateNotebookFileCreator : JupyterTemplateNotebookFileCreator {
  override fun setTemplateContent(file: VirtualFile) {
    // Files that already have content are left as they are.
    if (file.length == 0L) {
      val template: FileTemplate = FileTemplateManager.getDefaultInstance().getInternalTemplate("Jupyter Notebook")
      val content = getTemplateContent(file, template)
      // File writes need a write action on the UI thread, and this call blocks until the write
      // finishes.
      invokeAndWaitIfNeeded {
        WriteAction.run<Throwable> {
          file.setBinaryContent(content.toByteArray())
        }
      }
    }
  }

  private fun getTemplateContent(file: VirtualFile, template: FileTemplate): String {
    val project = ProjectUtil.guessProjectForFile(file)
    val dir = runReadAction {
      project?.let {
        PsiUtilCore.findFileSystemItem(it, file.parent) as? PsiDirectory
      }
    }
    // When no project is found for the file, the application-wide defaults are used.
    val props = project?.let {
      FileTemplateManager.getInstance(it).defaultProperties
      ?: FileTemplateManager.getDefaultInstance().defaultProperties
    }
    ?: FileTemplateManager.getDefaultInstance().defaultProperties

    val defaultTemplateProperties = JupyterCreateFileAction.createTemplateValues(dir)
    // Values derived from the directory replace default properties that have the same key.
    defaultTemplateProperties.forEach { (key, value) ->
      props[key] = value
    }
    return template.getText(props)
  }
}
