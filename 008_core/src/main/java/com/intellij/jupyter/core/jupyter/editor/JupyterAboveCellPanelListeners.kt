/*
 * One mouse listener is shared by the strip and the toolbar, so entering either one shows the
 * pop-up. Leaving either one hides it only when the pointer is over neither. The toolbar is built
 * once and reused for every pop-up, while popup holds the single pop-up that is showing, or null
 * when none is.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ui.popup.JBPopup
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.awt.RelativePoint
import java.awt.Point
import java.awt.Rectangle
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.JComponent

/**
 * The add-cell pop-up of the strip above a cell: while the mouse is over [component], buttons that insert a code or a
 * markdown cell above are shown over its middle; they go away once the mouse leaves both the strip and the buttons.
 */
internal class JupyterAboveCellPanelListeners(private val component: JComponent, private val editor: EditorImpl) {
  private var popup: JBPopup? = null

  private val toolbar = ActionManager.getInstance().run {
    // listOfNotNull drops an action that is not registered, so the toolbar may hold one button or
    // none.
    createActionToolbar(PLACE, DefaultActionGroup(listOfNotNull(getAction(INSERT_CODE_ACTION_ID), getAction(INSERT_MARKDOWN_ACTION_ID))), true)
  }.apply { targetComponent = component }

  init {
    val listener = object : MouseAdapter() {
      override fun mouseEntered(e: MouseEvent) = showButtons()
      override fun mouseExited(e: MouseEvent) {
        // When the pointer leaves the strip toward the pop-up, it is already over the toolbar, so
        // the buttons stay. The same check on the toolbar's exit keeps them while the pointer
        // returns to the strip.
        if (!isOver(component, e.locationOnScreen) && !isOver(toolbar.component, e.locationOnScreen)) hideButtons()
      }
    }
    component.addMouseListener(listener)
    toolbar.component.addMouseListener(listener)
  }

  private fun showButtons() {
    // A second enter while the pop-up is open does nothing, which keeps at most one pop-up. A
    // strip that is not showing, or a disposed editor, gets no pop-up.
    if (popup != null || !component.isShowing || editor.isDisposed) return
    val width = toolbar.component.preferredSize.width
    popup = JBPopupFactory.getInstance().createComponentPopupBuilder(toolbar.component, null).createPopup().also {
      // The pop-up is centred on the strip's top edge. For a strip 100 wide and a toolbar 140
      // wide, (100 - 140) / 2 = -20, which maxOf clamps to 0.
      it.show(RelativePoint(component, Point(maxOf(0, (component.width - width) / 2), 0)))
    }
  }

  private fun hideButtons() {
    popup?.cancel()
    // Clearing the field lets the next enter build a new pop-up.
    popup = null
  }

  /**
   * isShowing is checked first because locationOnScreen needs the component to be on screen.
   */
  private fun isOver(target: JComponent, screenPoint: Point): Boolean =
    target.isShowing && Rectangle(target.locationOnScreen, target.size).contains(screenPoint)

  private companion object {
    const val PLACE = "JupyterAboveCellPanel"
    const val INSERT_CODE_ACTION_ID = "NotebookCellBorderInsertCellAboveAction"
    const val INSERT_MARKDOWN_ACTION_ID = "NotebookCellBorderInsertMarkdownCellAboveAction"
  }
}
