/*
 * Listens to mouse releases passing through the IDE event queue and, when a click lands in a
 * notebook editor backed by a notebook file, moves the caret into the clicked cell if the caret is
 * outside it. dispatch first walks up from the clicked component looking for such an editor. If
 * none is found, it walks down through the visible children that contain the point, to the deepest
 * one. handleComponent either restores the caret when the editor text is clicked in edit mode, or
 * moves and hides the caret. ensureInstalled must run on the EDT, and every dispatch returns
 * false, so events still reach their usual handlers.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.getCellRange
import com.intellij.notebooks.visualization.getContentRange
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.WriteIntentReadAction
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorComponentImpl
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.util.concurrency.ThreadingAssertions
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
import javax.swing.JComponent
import javax.swing.SwingUtilities

/** Checks if an event in [AWT_EVENT_MASK] happened on a cell that is not focused yet, and moves the caret into it. */
private const val AWT_EVENT_MASK: Int = MouseEvent.MOUSE_RELEASED

@Service
internal class SelectClickedCellEventDispatcher : IdeEventQueue.EventDispatcher, Disposable {

  /**
   * Keeps the dispatcher from being registered twice; it is only touched on the event dispatch
   * thread, as ensureInstalled asserts.
   */
  private var installed = false

  fun ensureInstalled() {
    ThreadingAssertions.assertEventDispatchThread()
    if (!installed) {
      val eventQueue = IdeEventQueue.getInstance()
      eventQueue.addDispatcher(this, this)
      installed = true
    }
  }

  override fun dispose() {
  }

  override fun dispatch(e: AWTEvent): Boolean {
    // Only MOUSE_RELEASED passes, and the cast below relies on that id belonging to a MouseEvent.
    if (e.id != AWT_EVENT_MASK) {
      return false
    }

    val event = e as MouseEvent
    if (event.isConsumed) {
      return false
    }

    val sourceComponent = event.source as? Component ?: return false

    var maybeTopLevelComponent = sourceComponent
    // The first ancestor that is a notebook editor component decides the click, and the downward
    // search is skipped.
    while (true) {
      val editor = getEditor(maybeTopLevelComponent)
      if (editor != null) {
        handleComponent(editor, sourceComponent as JComponent)
        return false
      }

      // go up
      val newMaybe = maybeTopLevelComponent.parent
      if (newMaybe == null) {
        break
      }
      else {
        maybeTopLevelComponent = newMaybe
      }
    }

    // no parent belongs to a notebook editor: search the children of the clicked component
    depthFirstTraverse(
      sourceComponent,
      getEditor(sourceComponent),
      event.x,
      event.y,
    )

    return false
  }

  /**
   * Returns an editor only for an EditorComponentImpl whose file is a backed notebook file; the
   * inner return makes the whole function return null otherwise.
   */
  private fun getEditor(component: Component): Editor? {
    return (component as? EditorComponentImpl)?.editor?.also {
      if (!BackedNotebookVirtualFile.isBacked(it.virtualFile)) return null
    }
  }

  /**
   * Walks toward the root, refusing once it meets the editor's content component or any component
   * carrying the skip property; it is true only if the root is reached without either.
   */
  private fun allowsClickProcessing(editor: Editor, component: JComponent): Boolean {
    var current: Component = component
    while (true) {
      // stop at editor
      if (current == editor.contentComponent) {
        return false
      }

      // stop at any component with client property
      if ((current as? JComponent)?.getClientProperty("SkipClickProcessingForCellSelection") != null) {
        return false
      }

      // go up towards root
      current = current.parent ?: break
    }
    return true
  }

  private fun handleComponent(editor: Editor, component: JComponent) {
    // A click on the editor text itself only turns the caret and caret row back on in edit mode,
    // undoing the hiding done below.
    if (editor.contentComponent == component) {
      if (getCurrentMode(editor) == NotebookEditorMode.EDIT) {
        (editor as EditorImpl).setCaretEnabled(true)
        editor.settings.isCaretRowShown = true
      }
      return
    }

    if (!allowsClickProcessing(editor, component)) {
      return
    }

    // find the cell that was clicked
    val dataContext = DataManager.getInstance().getDataContext(component)
    // The cell under the pointer comes from the component's data context; without one nothing
    // happens.
    val hoveredInterval: NotebookCellLines.Interval = JupyterHelper.getHoveredInterval(dataContext) ?: return

    val fullCellRange = hoveredInterval.getCellRange(editor)

    val contentCellRange = hoveredInterval.getContentRange(editor)

    val caret = editor.caretModel.primaryCaret

    WriteIntentReadAction.compute<Unit, Nothing> {

      // check if if we are outside of the range
      if (caret.offset < fullCellRange.startOffset || caret.offset > fullCellRange.endOffset) {

        // move to the cell
        // make sure we are not moving the caret to the line below

        // we are targeting the header - move to the first line
        // clicked below the first line - move to the last line

        val cellLastChild = contentCellRange
        val startOffset = cellLastChild.startOffset
        val endOffset = cellLastChild.endOffset
        val firstLineY = editor.offsetToXY(startOffset).y

        val componentRelativeY = SwingUtilities.convertPoint(component, 0, 0, editor.contentComponent).y

        // If the content's first line is above the clicked component's top and the content is
        // non-empty, the caret goes to the last content character; otherwise it goes to the start.
        // Example: content 100..140, first line y=200, component top y=260 gives offset 139; a top
        // of 150 gives 100.
        caret.moveToOffset(if (firstLineY < componentRelativeY && startOffset < endOffset) {
                             endOffset - 1
                           }
                           else {
                             startOffset
                           })

        // The selection is kept only when the new offset sits at one of its ends.
        if (caret.offset != caret.selectionStart && caret.offset != caret.selectionEnd) {
          caret.removeSelection()
        }

        // Focus moves to the clicked component while the editor's caret and row highlight are
        // hidden until its text is clicked again.
        component.requestFocus()

        (editor as EditorImpl).setCaretEnabled(false)
        editor.settings.isCaretRowShown = false
      }
    }
  }

  /**
   * x and y are relative to component, and true means a component was handled. Example: point
   * (50,30) and a child at (40,10) give (10,20) for that child.
   */
  private fun depthFirstTraverse(component: Component, editor: Editor?, x: Int, y: Int): Boolean {
    if (component !is Container || !component.isVisible || !component.contains(x, y)) {
      return false
    }

    for (child in component.components) {
      if (child == null) {
        continue
      }
      val loc = child.location
      // An editor found on an outer component is carried down to all its descendants.
      val childEditor = editor ?: getEditor(child)
      if (depthFirstTraverse(child,
                             childEditor,
                             x - loc.x,
                             y - loc.y)) {
        return true
      }
    }

    // The component itself is handled only when none of its children was, so the deepest hit wins.
    if (component !is JComponent || editor == null) {
      return false
    }

    WriteIntentReadAction.run {
      handleComponent(editor, component)
    }

    return true
  }
}
