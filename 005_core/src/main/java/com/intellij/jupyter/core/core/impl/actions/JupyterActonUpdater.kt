/*
 * Works out whether notebook editor actions are enabled and visible from lists of predicates
 * collected by a Builder, optionally chained to a parent updater. An updater made by derive first
 * runs its parent's full update. It stops there if the parent hid the action, so a child can only
 * narrow what its parent allows. Visual customizers run only while the action stays visible. Each
 * public update ends by handing the event to JupyterActionPresentationModifier.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.impl.actions.mode.JupyterCommandModeActionsHelper
import com.intellij.jupyter.core.jupyter.editor.actions.JupyterActionPresentationModifier
import com.intellij.notebooks.ui.editor.actions.JupyterEditorAction
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent

/*
 * Utility for calling JupyterEditorAction#update() method
 */
class JupyterActonUpdater(private val parent: JupyterActonUpdater? = null, builder: Builder.() -> Unit) {
  /**
   * Each list is copied from the Builder once at construction, so later changes to the Builder do
   * not reach this updater. A list passes only if every predicate returns true, and an empty list
   * passes.
   */
  private val enabledAndVisibleProviders: List<(JupyterEditorAction, AnActionEvent) -> Boolean>
  private val enabledProviders: List<(JupyterEditorAction, AnActionEvent) -> Boolean>
  private val visibleProviders: List<(JupyterEditorAction, AnActionEvent) -> Boolean>
  private val visualCustomizer: List<(JupyterEditorAction, AnActionEvent) -> Unit>

  init {
    val builder = Builder().apply { builder() }
    enabledAndVisibleProviders = builder.enabledAndVisibleProviders.toList()
    enabledProviders = builder.enabledProviders.toList()
    visibleProviders = builder.visibleProviders.toList()
    visualCustomizer = builder.visualCustomizer.toList()
  }

  private fun updateRecursively(action: JupyterEditorAction, event: AnActionEvent) {
    // parent
    if (parent != null) {
      // This calls the parent's public update, so the parent's presentation modifier also runs,
      // once for each level of the chain.
      parent.update(action, event)
      if (!event.presentation.isVisible) {
        return
      }
    }
    // current
    if (!isEnabledAndVisibleInternal(action, event)) {
      // Failing any enabled-and-visible predicate hides and disables the action and skips the
      // visible and enabled lists and the customizers.
      event.presentation.setEnabledAndVisible(false)
      return
    }
    event.presentation.isVisible = isVisibleInternal(action, event)
    // Without a parent, the presentation's earlier enabled flag is ignored and only this updater's
    // predicates count. With a parent, the parent's result is ANDed in. For example, parent
    // visible but disabled gives a child result that stays disabled even if all the child's
    // enabled predicates pass.
    event.presentation.isEnabled = (parent == null || event.presentation.isEnabled) && isEnabledInternal(action, event)
    if (event.presentation.isVisible) {
      for (customizer in visualCustomizer) {
        customizer(action, event)
      }
    }
  }

  fun update(action: JupyterEditorAction, event: AnActionEvent, customizer: (AnActionEvent) -> Unit = {}) {
    updateRecursively(action, event)
    // The per-call customizer runs after the updater's own customizers and only if the action
    // ended up visible.
    if (event.presentation.isVisible)
      customizer(event)
    JupyterActionPresentationModifier.modifyPresentationIfRequired(action as AnAction, event)
  }

  /**
   * Checks only this updater's own enabled-and-visible and enabled predicates, not the parent's or
   * the visible list, and leaves the presentation untouched.
   */
  fun isEnabled(action: JupyterEditorAction, event: AnActionEvent): Boolean {
    return isEnabledAndVisibleInternal(action, event) && isEnabledInternal(action, event)
  }

  private fun isEnabledAndVisibleInternal(action: JupyterEditorAction, event: AnActionEvent): Boolean {
    return enabledAndVisibleProviders.all { f -> f(action, event) }
  }

  private fun isEnabledInternal(action: JupyterEditorAction, event: AnActionEvent): Boolean {
    return enabledProviders.all { f -> f(action, event) }
  }

  private fun isVisibleInternal(action: JupyterEditorAction, event: AnActionEvent): Boolean {
    return visibleProviders.all { f -> f(action, event) }
  }

  /**
   * Returns a child whose predicates are applied after this updater's full update.
   */
  fun derive(builder: Builder.() -> Unit): JupyterActonUpdater = JupyterActonUpdater(this, builder)

  class Builder {
    internal val enabledAndVisibleProviders = mutableListOf<(JupyterEditorAction, AnActionEvent) -> Boolean>()
    internal val enabledProviders = mutableListOf<(JupyterEditorAction, AnActionEvent) -> Boolean>()
    internal val visibleProviders = mutableListOf<(JupyterEditorAction, AnActionEvent) -> Boolean>()
    internal val visualCustomizer = mutableListOf<(JupyterEditorAction, AnActionEvent) -> Unit>()

    fun addEnabledAndVisibleProvider(provider: (JupyterEditorAction, AnActionEvent) -> Boolean) {
      enabledAndVisibleProviders.add(provider)
    }

    fun addEnabledProvider(provider: (JupyterEditorAction, AnActionEvent) -> Boolean) {
      enabledProviders.add(provider)
    }

    fun addVisibleProvider(provider: (JupyterEditorAction, AnActionEvent) -> Boolean) {
      visibleProviders.add(provider)
    }

    // Goes into the enabled-and-visible list, so outside command mode the action is hidden, not
    // just disabled.
    fun availableOnlyInCommandMode() {
      addEnabledAndVisibleProvider { _, e -> JupyterCommandModeActionsHelper.isCommandModeActionEnabled(e.dataContext) }
    }

    fun availableOnlyIfNoTextSelected() {
      // Goes into the enabled list, so a selection disables the action but keeps it visible. With
      // no notebook editor the check compares null with null and passes.
      addEnabledProvider { _, e -> NotebookDataContext.getNotebookEditor(e.dataContext)?.selectionModel?.selectedText == null }
    }

    fun addVisualCustomizer(function: (JupyterEditorAction, AnActionEvent) -> Unit) {
      visualCustomizer.add(function)
    }
  }
}
