/*
 * Does the reverse of the Jupyter-to-Python action, turning Python files into notebooks. It uses
 * the same extension check and file-type language filter, and it also passes the project on to
 * ConvertService.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.actions.convert.ConvertAction
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.PythonLanguage

class ConvertPythonToJupyterAction : ConvertAction() {
  override val sourceLanguage: Language = PythonLanguage.INSTANCE
  override val targetLanguage: Language = JupyterLanguage

  override fun getFile(e: AnActionEvent): List<VirtualFile>? {
    return e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.filter { file ->
      val fileFormat = (file.fileType as? LanguageFileType)?.language
      fileFormat == sourceLanguage
    }
  }

  override fun isSupported(e: AnActionEvent): Boolean {
    val extensions = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return false
    // An absent or empty selection returns false, and all files must match the Python default
    // extension exactly.
    if (extensions.isEmpty()) return false
    return extensions.all { it.extension == PythonFileType.INSTANCE.defaultExtension }
  }

  override suspend fun doConversion(project: Project, source: VirtualFile, output: VirtualFile) {
    ConvertService.convertPythonToJupyter(project, source, output)
  }
}
