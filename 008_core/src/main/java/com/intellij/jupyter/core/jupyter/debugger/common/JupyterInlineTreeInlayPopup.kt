/*
 * Shows the debugger value tree popup for an inline value with an empty toolbar: getToolbarActions
 * returns a fresh empty group and shouldBeVisible hides every action. showTreePopup creates the
 * popup and shows it at once, starting from the given item. hideRunnable is passed to the base
 * popup unchanged; the inline renderer supplies one that clears its popupIsShown flag.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import com.intellij.xdebugger.impl.evaluate.quick.common.DebuggerTreeCreator
import com.intellij.xdebugger.impl.evaluate.quick.common.XDebuggerTreePopup
import java.awt.Point

/**
 * Analog of [com.intellij.xdebugger.impl.evaluate.quick.common.XDebuggerTreeInlayPopup].
 */
class JupyterInlineTreeInlayPopup<D : Any>(creator: DebuggerTreeCreator<D>,
                                           editor: Editor,
                                           point: Point,
                                           project: Project, hideRunnable: Runnable?)
  : XDebuggerTreePopup<D>(creator, editor, point, project, hideRunnable) {

  override fun getToolbarActions() = DefaultActionGroup()

  override fun shouldBeVisible(action: AnAction?) = false

  companion object {
    fun <D : Any> showTreePopup(creator: DebuggerTreeCreator<D>,
                                initialItem: D,
                                editor: Editor,
                                point: Point,
                                project: Project,
                                hideRunnable: Runnable?) {
      JupyterInlineTreeInlayPopup(creator, editor, point, project, hideRunnable).show(initialItem)
    }
  }
}
