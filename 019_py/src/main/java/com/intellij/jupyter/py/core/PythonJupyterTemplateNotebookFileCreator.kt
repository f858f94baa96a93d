/*
 * Fills an empty notebook file with text rendered from the internal "Jupyter Notebook" file
 * template. The template properties come from the project's template manager when a project can be
 * guessed for the file, and from the default manager otherwise. NewJupyterNotebookAction then adds
 * values built for the file's parent directory. The rendered text is written as bytes through a
 * write action, which runs on the UI thread if the caller is elsewhere.
 */
package com.intellij.jupyter.py.core

import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.ide.fileTemplates.FileTemplateManager
import com.intellij.jupyter.core.core.impl.file.JupyterTemplateNotebookFileCreator
import com.intellij.jupyter.py.actions.NewJupyterNotebookAction
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.psi.PsiDirectory
import com.intellij.psi.util.PsiUtilCore

/**
 * Create notebook file content for python Jupyter
 */
class PythonJupyterTemplateNotebookFileCreator : JupyterTemplateNotebookFileCreator {
  override fun setTemplateContent(file: VirtualFile) {
    // A file with any content is left untouched, so an existing notebook is never overwritten.
    if (file.length == 0L) {
      val template = FileTemplateManager.getDefaultInstance().getInternalTemplate(JUPYTER_FILE_TEMPLATE_NAME)
      val content = getTemplateContent(file, template)

      // Changing VFS content needs a write action on the dispatch thread, and
      // invokeAndWaitIfNeeded blocks the caller until the write finishes.
      invokeAndWaitIfNeeded {
        WriteAction.run<Throwable> { file.setBinaryContent(content.toByteArray()) }
      }
    }
  }

  private fun getTemplateContent(file: VirtualFile, template: FileTemplate): String {
    val project = ProjectUtil.guessProjectForFile(file)
    val psiDirectory = runReadAction {
      // PSI lookup happens under a read action; psiDirectory stays null when there is no project
      // or the parent is not a directory.
      if (project == null) null else PsiUtilCore.findFileSystemItem(project, file.getParent()) as? PsiDirectory
    }
    val properties = (if (project == null)
      FileTemplateManager.getDefaultInstance().defaultProperties
    else FileTemplateManager.getInstance(project).defaultProperties
                      ?: FileTemplateManager.getDefaultInstance().defaultProperties)
    // Values from createTemplateValues replace any default property with the same key.
    for ((key, value) in NewJupyterNotebookAction.createTemplateValues(psiDirectory)) {
      properties[key] = value
    }
    val text = template.getText(properties)
    return text
  }
}
