/*
 * Lets filter expressions in the tables filter dialog be edited as Python, with completion drawn
 * from the variables of the notebook in the currently selected text editor. getCompletionProvider
 * wraps the JupyterVarsFrameAccessor built by getFrameAccessor in a
 * PyDataViewerCompletionProvider.
 */
package com.intellij.jupyter.py.pro.utils.filtering

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.py.environment.frame.JupyterVarsFrameAccessor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileTypes.LanguageFileType
import com.intellij.openapi.project.Project
import com.intellij.scientific.tables.api.filters.FilterValuePanelCustomizer
import com.intellij.util.TextFieldCompletionProvider
import com.jetbrains.python.PythonFileType
import com.jetbrains.python.debugger.containerview.PyDataViewerCompletionProvider

/**
 * Customizer that allows to use Python syntax for filter expressions in the filter dialog from tables project.
 */
class PythonFilterValuePanelCustomizer : FilterValuePanelCustomizer {
  override fun getFileType(): LanguageFileType {
    return PythonFileType.INSTANCE
  }

  override fun getCompletionProvider(project: Project): TextFieldCompletionProvider? {
    // With no frame accessor this returns null, so the field gets no completion.
    return PyDataViewerCompletionProvider(getFrameAccessor(project) ?: return null)
  }

  private fun getFrameAccessor(project: Project): JupyterVarsFrameAccessor? {
    // Yields null when no text editor is selected or the selected editor has no virtual file.
    return FileEditorManager.getInstance(project).selectedTextEditor?.virtualFile?.let { virtualFile ->
      JupyterVarsFrameAccessor(project, BackedNotebookVirtualFile.takeBackend(virtualFile))
    }
  }
}
