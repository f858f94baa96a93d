/*
 * Keeps application-wide survey state, persisted to pycharm-survey-notebook.xml. It records how
 * many times a notebook editor has been opened and whether the survey notification was already
 * shown. The component is its own state object, so both public vars are what gets saved and
 * restored.
 */
package com.intellij.jupyter.py.survey

import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.PersistentStateComponent
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.State
import com.intellij.openapi.components.Storage
import com.intellij.openapi.components.service
import com.intellij.util.xmlb.XmlSerializerUtil
import org.jetbrains.annotations.ApiStatus

@State(name = "PycharmJupyterSurveyStore", storages = [Storage("pycharm-survey-notebook.xml")])
@Service
@ApiStatus.Internal
class PycharmJupyterSurveyStore : PersistentStateComponent<PycharmJupyterSurveyStore> {
  /**
   * Number of opening of a Jupyter editor.
   */
  var openCount = 0L
  /**
   * The shown code only ever sets this to true, once the request notification has appeared.
   */
  var isAlreadyShown = false

  override fun getState(): PycharmJupyterSurveyStore {
    return this
  }

  /**
   * Copies the loaded fields into this instance rather than replacing it, because the service
   * object itself is the state.
   */
  override fun loadState(state: PycharmJupyterSurveyStore) {
    XmlSerializerUtil.copyBean(state, this)
  }

  /**
   * Example: openCount 3 with isAlreadyShown false gives true; 2 opens, or any count after the
   * notification was shown, gives false.
   */
  val isCanBeShown: Boolean
    get() = !isAlreadyShown && openCount >= 3

  fun onEditorOpen() {
    ++openCount
  }

  companion object {
    fun instance(): PycharmJupyterSurveyStore {
      return ApplicationManager.getApplication().service<PycharmJupyterSurveyStore>()
    }
  }
}
