/*
 * Base Swing panel for one notebook's variables tool-window tab. Subclasses build an
 * XStandaloneVariablesView in initVariablesView. rebuildView refreshes that view when it exists,
 * and otherwise asks the subclass to create it. showMessage replaces the contents with a centred
 * label and drops the view, so the next rebuildView starts again from initVariablesView.
 * createPanelContent wraps the panel as a Content, and disposing the panel removes the click
 * listener on the view's panel.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView

import javax.swing.JLabel
import javax.swing.SwingConstants

abstract class JupyterVarsToolWindowPanel(
  val project: Project,
  val notebookFile: BackedNotebookVirtualFile
) : SimpleToolWindowPanel(false), Disposable {
  protected var variablesView: XStandaloneVariablesView? = null
  protected var clickListener: ClickListener? = null
  open val shouldBeAddedOnTopLevel: Boolean = true

  fun focusOnVariable(variableName: String): Unit? =
    variablesView?.tree?.findElementAndRequestFocus(variableName)

  /**
   * The tab name is the shared prefix, a space, then the notebook file name;
   * isVariablePanelForNotebook builds the same string to match a panel to a notebook. For example,
   * prefix P and file a.ipynb give "P a.ipynb".
   */
  override fun getName(): String = "$JUPYTER_VARIABLES_TAB_PREFIX ${notebookFile.file.name}"

  fun isVariablePanelForNotebook(notebookName: String?): Boolean {
    return "$JUPYTER_VARIABLES_TAB_PREFIX $notebookName" == getName()
  }

  protected abstract fun initVariablesView()

  fun logViewUsage() {
    JupyterVarsCollector.logClick(project)
  }

  protected fun removeClickListener() {
    variablesView?.let { clickListener?.let { it1 -> ListenerUtil.removeClickListener(it.panel, it1) } }
  }

  protected open fun clearInlineValuesData() {}

  protected fun showMessage(@NlsContexts.DialogMessage text: String) {
    removeAll()
    val initLabel = JLabel().apply {
      horizontalAlignment = SwingConstants.CENTER
      verticalAlignment = SwingConstants.CENTER
      this.text = text
    }
    add(initLabel)
    // Clearing the view makes the next rebuildView call initVariablesView rather than refresh a
    // view that is no longer on screen.
    variablesView = null
    clearInlineValuesData()
    repaint()
  }

  fun rebuildView() {
    variablesView?.run {
      rebuildView()
      onVariablesViewRebuilt()
    } ?: kotlin.run {
      initVariablesView()
    }
  }

  protected open fun onVariablesViewRebuilt() {}

  open fun createPanelContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val content = contentFactory.createContent(this, name, true).also {
      it.component = this
      it.setShouldDisposeContent(true);
      // Registering the content as a child ties its disposal to this panel's disposal.
      Disposer.register(this, it)
    }
    return content;
  }

  override fun dispose() {
    removeClickListener()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    sink[PlatformCoreDataKeys.HELP_ID] = HELP_ID
  }

  companion object {
    private const val HELP_ID = "tool_window.jupyter_variables"
  }
}
