/*
 * Creates a file from any template whose extension maps to the Jupyter file type. It parses the
 * template text as a notebook to learn its language. That language is set on the parent directory
 * only while the child is created, then cleared. Finally the language is set on the new file, the
 * text is written, and the PSI file is returned.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.ide.fileTemplates.DefaultCreateFromTemplateHandler
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.writeText
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

class JupyterCreateFromTemplateHandler : DefaultCreateFromTemplateHandler() {
  override fun handlesTemplate(template: FileTemplate): Boolean {
    val fileType = FileTypeManagerEx.getInstanceEx().getFileTypeByExtension(template.extension)
    return JupyterFileType == fileType
  }

  override fun createFromTemplate(
    project: Project,
    directory: PsiDirectory,
    fileName: String,
    template: FileTemplate,
    templateText: String,
    props: Map<String, Any>,
  ): PsiElement {
    val fileNameWithExtension = checkAppendExtension(fileName, template)
    // This check runs before any parsing or language change, so a rejected name leaves the
    // directory untouched.
    directory.checkCreateFile(fileNameWithExtension)
    val notebook = JupyterFileUtils.readNotebook(templateText)
    val file = try {
      JupyterNotebookLanguageUtils.setNotebookLanguage(directory.virtualFile, notebook.language)
      directory.virtualFile.createChildData(this, fileNameWithExtension)
    } finally {
      JupyterNotebookLanguageUtils.setNotebookLanguage(directory.virtualFile, null)
    }
    // The language is set on the new file before its text is written.
    JupyterNotebookLanguageUtils.setNotebookLanguage(file, notebook.language)
    file.writeText(templateText)
    // The non-null assertion throws if no PSI file is found for the new file.
    return PsiManager.getInstance(project).findFile(file)!!
  }
}
