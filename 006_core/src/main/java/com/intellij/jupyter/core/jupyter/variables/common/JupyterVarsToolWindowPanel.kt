/*
 * Hosts the per-notebook Jupyter variables panel in a tool window. Subclasses build the
 * XStandaloneVariablesView in initVariablesView. rebuildView calls initVariablesView while no view
 * exists and otherwise rebuilds the existing one. showMessage swaps the panel contents for a
 * centred label and forgets the view, so the next rebuildView starts over. The panel is its own
 * Content component and removes its click listener on disposal.
 */
package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformCoreDataKeys
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.SimpleToolWindowPanel
import com.intellij.openapi.util.NlsContexts
import com.intellij.ui.ClickListener
import com.intellij.ui.ListenerUtil
import com.intellij.ui.content.Content
import com.intellij.ui.content.ContentFactory
import com.intellij.xdebugger.impl.frame.XStandaloneVariablesView

import javax.swing.JLabel

import org.jetbrains.annotations.Nls

abstract class JupyterVarsToolWindowPanel(
  val project: Project,
  val notebookFile: BackedNotebookVirtualFile,
) : SimpleToolWindowPanel(false), Disposable {

  companion object {
    private const val HELP_ID = "tool_window.jupyter_variables"
  }

  @Nls
  private val JUPYTER_VARIABLES_TAB_PREFIX = JupyterBundle.message("jupyter.variables.prefix")

  open val shouldBeAddedOnTopLevel = true

  protected var variablesView: XStandaloneVariablesView? = null
  protected var clickListener: ClickListener? = null

  /**
   * The tab title is the localized prefix, a space, then the notebook's file name without its
   * directory; createPanelContent and isVariablePanelForNotebook both rely on this exact format.
   */
  override fun getName(): String = "$JUPYTER_VARIABLES_TAB_PREFIX ${notebookFile.file.name}"

  /**
   * Returns null and does nothing while no view exists, for example before init or after
   * showMessage.
   */
  fun focusOnVariable(variableName: String): Unit? =
    variablesView?.tree?.findElementAndRequestFocus(variableName)

  /**
   * Matches on the displayed name, so a null notebookName yields the literal text null, and
   * same-named files in different folders compare equal.
   */
  fun isVariablePanelForNotebook(notebookName: String?) =
    "$JUPYTER_VARIABLES_TAB_PREFIX $notebookName" == name


  protected abstract fun initVariablesView()

  fun logViewUsage() {
    JupyterVarsCollector.logClick(project)
  }

  /**
   * The field is cleared even when no view is present, so a second call, such as from dispose,
   * does nothing.
   */
  protected fun removeClickListener() {
    variablesView?.let { view ->
      clickListener?.let { ListenerUtil.removeClickListener(view.panel, it) }
    }
    clickListener = null
  }

  protected fun showMessage(@NlsContexts.DialogMessage text: String) {
    removeAll()
    val message = JLabel().also {
      it.horizontalAlignment = JLabel.CENTER
      it.verticalAlignment = JLabel.CENTER
      it.text = text
    }
    add(message)
    // Dropping the view makes the next rebuildView call initVariablesView rather than rebuilding a
    // view that was removed from the panel.
    variablesView = null
    repaint()
  }

  fun rebuildView() {
    if (variablesView == null) {
      initVariablesView()
    } else {
      variablesView?.rebuildView()
    }
  }

  open fun createPanelContent(): Content {
    val contentFactory = ContentFactory.getInstance()
    val content = contentFactory.createContent(this, name, true)
    content.component = this
    // Closing the content then disposes this panel, which reaches dispose and removes the
    // listener.
    content.isShouldDisposeContent = true
    return content
  }

  override fun dispose() {
    removeClickListener()
  }

  override fun uiDataSnapshot(sink: DataSink) {
    super.uiDataSnapshot(sink)
    // Exposes the help topic id to the platform's context help.
    sink[PlatformCoreDataKeys.HELP_ID] = HELP_ID
  }
}
