/*
 * Counts each notebook editor creation in the application-level survey store, whose count later
 * gates the survey.
 */
package com.intellij.jupyter.py.survey

import com.intellij.jupyter.core.editor.NotebookEditorCreatedCallback
import com.intellij.openapi.editor.Editor

class PycharmJupyterSurveyEditorCreatedCallback : NotebookEditorCreatedCallback {
  override fun editorCreated(editor: Editor) {
    PycharmJupyterSurveyStore.instance().onEditorOpen()
  }
}
