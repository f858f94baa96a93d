/*
 * An abstract tool window panel for one notebook's variables, whose subclasses supply the init and
 * update steps. rebuildView chooses between them by whether variablesView is set. showMessage
 * replaces all content with a centered placeholder and clears variablesView, so the next rebuild
 * initializes again. The panel publishes its help id and notebook to the data context and names
 * itself from a localized prefix plus the file name. It wraps itself in a Content that disposes
 * it, and dispose detaches any click listener.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.JBUI
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView

import javax.swing.JComponent

import org.jetbrains.annotations.Nls

abstract class JupyterVarsToolWindowPanel(
  val project: Project,
  val notebookFile: BackedNotebookVirtualFile,
) : SimpleToolWindowPanel(false), Disposable {
  protected var variablesView: XStandaloneVariablesView? = null
  protected var clickListener: ClickListener? = null

  /**
   * Does nothing and returns null while no variables view exists.
   */
  fun focusOnVariable(variableName: String) = variablesView?.tree?.findElementAndRequestFocus(variableName)

  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    sink[PlatformCoreDataKeys.HELP_ID] = HELP_ID
    sink[PlatformDataKeys.VIRTUAL_FILE] = notebookFile.file
    // Publishing the notebook under FORCED_NOTEBOOK, as well as its file, lets context consumers
    // reach the backed notebook from this panel.
    sink[JupyterHelper.FORCED_NOTEBOOK] = notebookFile
  }

  @Nls
  private val JUPYTER_VARIABLES_TAB_PREFIX = JupyterBundle.message("jupyter.variables.prefix")

  protected abstract fun initVariablesView()
  protected abstract fun updateVariablesView()
  override fun getName(): String = "$JUPYTER_VARIABLES_TAB_PREFIX ${notebookFile.file.name}"

  open val shouldBeAddedOnTopLevel = true

  /**
   * Matches getName's format exactly. For a.ipynb the expected name is the prefix, a space and
   * a.ipynb, and a null argument compares as the text "null".
   */
  fun isVariablePanelForNotebook(notebookName: String?) = "$JUPYTER_VARIABLES_TAB_PREFIX $notebookName" == name

  fun logViewUsage() {
    JupyterVarsCollector.logClick(project)
  }

  protected fun removeClickListener() {
    variablesView?.panel?.let {
      clickListener?.let { listener ->
        ListenerUtil.removeClickListener(it, listener)
      }
    }
    // The field is cleared even when there was no view or listener to detach from.
    clickListener = null
  }

  protected fun showMessage(@NlsContexts.DialogMessage text: String) {
    removeAll()
    add(createEmptyPlaceholder(text))
    // Clearing the view makes the next rebuildView call initVariablesView.
    variablesView = null
    repaint()
  }

  fun rebuildView() {
    if (variablesView == null) initVariablesView() else updateVariablesView()
  }

  open fun createPanelContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val content = contentFactory.createContent(this, name, true)
    content.component = this
    // The Content disposes this panel when it is closed, which runs dispose.
    content.isShouldDisposeContent = true
    return content
  }

  override fun dispose() {
    removeClickListener()
  }

  companion object {
    fun createEmptyPlaceholder(@NlsSafe message: String): JComponent =
      panel {
        row {
          panel {
            row {
              text(message).align(AlignX.CENTER).enabled(false)
            }
          }
        }.resizableRow()
      }.apply { border = JBUI.Borders.empty(10) }

    private const val HELP_ID = "tool_window.jupyter_variables"
  }
}
