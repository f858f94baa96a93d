/*
 * Creates notebook files from file templates whose extension maps to the Jupyter file type. The
 * template text is parsed into a notebook first. The new file is then created while the notebook's
 * language is recorded on the directory, and the raw template text is written to it. Its backend
 * is registered with the parsed notebook, and the matching PSI file is returned.
 */
package com.intellij.jupyter.core.core.impl.file

import com.intellij.ide.fileTemplates.DefaultCreateFromTemplateHandler
import com.intellij.ide.fileTemplates.FileTemplate
import com.intellij.jupyter.core.core.impl.project.JupyterPluginDisposable
import com.intellij.jupyter.core.jupyter.helper.JupyterFileUtils
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.openapi.fileTypes.ex.FileTypeManagerEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFileUtil
import com.intellij.psi.PsiDirectory
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiManager

/** Create a notebook file specified by a [template]. */
class JupyterCreateFromTemplateHandler : DefaultCreateFromTemplateHandler() {
  override fun handlesTemplate(template: FileTemplate): Boolean {
    val extension: String = template.extension

    val fileType = FileTypeManagerEx.getInstanceEx().getFileTypeByExtension(extension)

    // An extension with no registered Jupyter mapping resolves to some other file type, so the
    // handler declines that template.
    return JupyterFileType == fileType
  }

  override fun createFromTemplate(project: Project, directory: PsiDirectory, fileName: String, template: FileTemplate,
                                  templateText: String, props: Map<String?, Any?>): PsiElement {
    // The extension is appended only when the name lacks it, and the create check runs before the
    // template is parsed or anything is written.
    val fileNameWithExtension = checkAppendExtension(fileName, template)
    directory.checkCreateFile(fileNameWithExtension)

    val notebook = JupyterFileUtils.readNotebook(templateText)

    // The language is set on the directory while the child is created, so the new file picks it up
    val file = try {
      JupyterNotebookLanguageUtils.setNotebookLanguage(directory.virtualFile, notebook.language)
      directory.virtualFile.createChildData(this, fileNameWithExtension)
    }
    finally {
      JupyterNotebookLanguageUtils.setNotebookLanguage(directory.virtualFile, null)
    }
    VirtualFileUtil.writeText(file, templateText)

    BackedNotebookVirtualFile.createWithNotebook(file, notebook as JupyterNotebook, JupyterPluginDisposable.getInstance(project))

    // The non-null assertion throws if no PSI file is found for the new file.
    val createdPsiFile = PsiManager.getInstance(project).findFile(file)!!

    return createdPsiFile
  }
}
