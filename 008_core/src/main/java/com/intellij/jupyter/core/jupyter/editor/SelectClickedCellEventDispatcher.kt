/*
 * Watches the IDE's mouse-release events for notebook editors backed by a notebook file, and moves
 * the caret into the cell that was clicked outside its text. A click is first matched by walking
 * up from the source component to an editor component. Failing that, it is matched by a
 * depth-first search down through the visible children under the click point. A click on the
 * editor's text area only turns the caret back on in edit mode. A click elsewhere, such as on a
 * cell's side component, puts the caret inside the hovered cell and hides it. Events are never
 * consumed, so normal handling still follows.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.ide.DataManager
import com.intellij.ide.IdeEventQueue
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.helper.JupyterHelper
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.getCurrentMode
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

@Service
internal class SelectClickedCellEventDispatcher : IdeEventQueue.EventDispatcher, Disposable {
  private var installed = false

  /**
   * Must run on the EDT. The flag keeps the dispatcher from being added twice, and the service
   * itself is passed as the disposable that removes it.
   */
  fun ensureInstalled() {
    ThreadingAssertions.assertEventDispatchThread()
    if (!installed) {
      IdeEventQueue.getInstance().addDispatcher(this, this)
      installed = true
    }
  }

  override fun dispose() {
  }

  /**
   * Always returns false, so the mouse release still reaches its normal target after the caret has
   * been moved.
   */
  override fun dispatch(e: AWTEvent): Boolean {
    if (e.id != MouseEvent.MOUSE_RELEASED) return false
    val event = e as MouseEvent
    if (event.isConsumed) return false
    val sourceComponent = e.source as? Component ?: return false

    var component = sourceComponent
    // Climbs the parent chain to the first editor component whose file is a backed notebook, and
    // stops at the root.
    while (true) {
      val targetEditor = getEditor(component)
      if (targetEditor != null) {
        handleComponent(targetEditor, sourceComponent as JComponent)
        return false
      }
      component = component.parent ?: break
    }
    // No notebook editor was found above the source, so the search looks below it at the event's
    // coordinates, which are relative to the source.
    depthFirstTraverse(sourceComponent, getEditor(sourceComponent), x = event.x, y = event.y)
    return false
  }

  private fun getEditor(component: Component) = (component as? EditorComponentImpl)?.editor?.takeIf {
    BackedNotebookVirtualFile.isBacked(it.virtualFile)
  }

  /**
   * Returns false when the component is the text area itself, lies inside it, or has an ancestor
   * marked with the skip client property. Those clicks are left to the editor.
   */
  private fun allowsClickProcessing(editor: Editor, component: JComponent): Boolean {
    var comp: Component? = component
    while (comp != null) {
      if (comp == editor.getContentComponent()) {
        return false
      }

      if ((comp as? JComponent)?.getClientProperty("SkipClickProcessingForCellSelection") != null) {
        return false
      }
      comp = comp.parent
    }
    return true
  }

  private fun handleComponent(targetEditor: Editor, component: JComponent) {
    // A click on the text area in edit mode shows the caret and caret row again, undoing what is
    // hidden below.
    if (targetEditor.contentComponent == component) {
      if (getCurrentMode(targetEditor) == NotebookEditorMode.EDIT) {
        (targetEditor as EditorImpl).setCaretEnabled(true)
        (targetEditor as EditorImpl).settings.setCaretRowShown(true)
      }
      return
    }
    if (!allowsClickProcessing(targetEditor, component)) return

    val dataContext = DataManager.getInstance().getDataContext(component)
    val hoveredInterval = JupyterHelper.getHoveredInterval(dataContext) ?: return
    val fullCellRange = hoveredInterval.getCellRange(targetEditor)
    val contentCellRange = hoveredInterval.getContentRange(targetEditor)
    val caret = targetEditor.caretModel.primaryCaret

    WriteIntentReadAction.compute<Unit, Nothing> {
      // Runs only when the caret is outside the clicked cell. A click inside the current cell
      // leaves the caret where it is.
      if (caret.offset < fullCellRange.startOffset
          || caret.offset > fullCellRange.endOffset) {
        val startOffset = contentCellRange.startOffset
        val endOffset = contentCellRange.endOffset
        // This is true when the cell's content starts above the clicked component. For example,
        // with content at y=100 and the component at y=300, the caret goes to endOffset - 1, the
        // last content character, unless the content is empty.
        val cursorLeft = targetEditor.offsetToXY(startOffset).y < SwingUtilities.convertPoint(
          component,
          0,
          0,
          targetEditor.contentComponent
        ).y
        val newOffset = if (
          cursorLeft
          && startOffset < endOffset
        ) {
          endOffset - 1
        }
        else {
          startOffset
        }
        caret.moveToOffset(newOffset)
        // A selection is kept only when the caret landed on one of its ends.
        if (caret.offset != caret.selectionStart && caret.offset != caret.selectionEnd) {
          caret.removeSelection()
        }
        // Focus goes to the clicked component, and the caret and caret row are hidden until a
        // click on the text area shows them again.
        component.requestFocus()
        (targetEditor as EditorImpl).setCaretEnabled(false)

        targetEditor.settings.isCaretRowShown = false
      }
    }
  }

  /**
   * Returns true once a component has been handled. Children are tried first, so the deepest
   * visible JComponent under the point that lies in a notebook editor is the one handled.
   */
  private fun depthFirstTraverse(component: Component?, editor: Editor?, x: Int, y: Int): Boolean {
    if (component is Container
        && component.isVisible
        && component.contains(x, y)) {
      for (child in component.components) {
        if (child == null) continue
        val loc = child.location
        val childEditor = editor ?: getEditor(child)
        // Coordinates are moved into the child's own space by subtracting its location.
        if (depthFirstTraverse(child, childEditor, x - loc.x, y - loc.y)) {
          return true
        }
      }
      // No child took the click, so this component is handled, using the editor inherited from an
      // ancestor or found at this level.
      if (component is JComponent && editor != null) {
        WriteIntentReadAction.run(Runnable {
          handleComponent(editor, component)
        })
        return true
      }
    }
    return false
  }
}
