/*
 * Converts selected Jupyter notebooks into Python files through the ConvertAction hooks. The
 * selection is checked by file extension, files are picked by the language of their file type, and
 * ConvertService does the conversion.
 */
package com.intellij.jupyter.py.actions.convert

import com.intellij.jupyter.core.jupyter.actions.convert.ConvertAction
import com.intellij.lang.Language
import com.intellij.notebooks.jupyter.core.jupyter.JupyterFileType
import com.intellij.notebooks.jupyter.core.jupyter.JupyterLanguage
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile
import com.jetbrains.python.PythonLanguage

class ConvertJupyterToPythonAction : ConvertAction() {
  override val sourceLanguage: Language = JupyterLanguage
  override val targetLanguage: Language = PythonLanguage.INSTANCE

  override fun isSupported(e: AnActionEvent): Boolean {
    // A missing or empty selection is unsupported. Otherwise every file must carry exactly the
    // Jupyter default extension, so one mismatched or extensionless file rejects the whole
    // selection.
    val extensions = e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY) ?: return false
    if (extensions.isEmpty()) return false
    return extensions.all { it.extension == JupyterFileType.defaultExtension }
  }

  override suspend fun doConversion(project: Project, source: VirtualFile, output: VirtualFile) {
    ConvertService.convertJupyterToPython(source, output)
  }

  override fun getFile(e: AnActionEvent): List<VirtualFile>? {
    return e.getData(CommonDataKeys.VIRTUAL_FILE_ARRAY)?.filter { file ->
      val fileFormat = (file.fileType as? LanguageFileType)?.language
      fileFormat == sourceLanguage
    }
  }
}
