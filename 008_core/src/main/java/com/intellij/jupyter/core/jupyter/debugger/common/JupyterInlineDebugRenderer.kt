/*
 * Draws a debugger value inline beside a notebook line as italic grey text made from the value
 * node's name, and opens a value tree popup when that text is clicked. The constructor builds the
 * presentation once and tags the renderer with ID; painting and hover styling come from the base
 * class, which reads getPresentation. On click, a watch node past the remove coordinate is removed
 * from the session's watches view; otherwise a click at or past the text start opens a popup,
 * unless the inlay renderer's popupIsShown flag says one is already open.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.jupyter.variables.common.JupyterVarsCollector
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.editor.colors.TextAttributesKey
import com.intellij.openapi.editor.event.EditorMouseEvent
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.ui.Gray
import com.intellij.ui.JBColor
import com.intellij.ui.SimpleColoredText
import com.intellij.ui.SimpleTextAttributes
import com.intellij.util.concurrency.annotations.RequiresBackgroundThread
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.impl.XDebugSessionImpl
import com.intellij.xdebugger.impl.evaluate.quick.XDebuggerTreeCreator
import com.intellij.xdebugger.impl.inline.InlineDebugRenderer
import com.intellij.xdebugger.impl.inline.InlineValuePopupProvider
import com.intellij.xdebugger.impl.inline.InlineWatchNodeImpl
import com.intellij.xdebugger.impl.ui.XDebuggerUIConstants
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.intellij.xdebugger.ui.DebuggerColors
import java.awt.Color
import java.awt.Font
import java.awt.Point
import org.jetbrains.annotations.ApiStatus
import org.jetbrains.annotations.Nls

/**
 * Analog of [com.intellij.xdebugger.impl.inline.InlineDebugRenderer].
 * Used for rendering quick evaluation while code is executed in current debug session
 */
@ApiStatus.Internal
class JupyterInlineDebugRenderer(private val valueNode: XValueNodeImpl,
                                 private val position: XSourcePosition,
                                 private val session: XDebugSession) : JupyterInlineDebugRendererBase() {
  /**
   * Read once at construction, so the lazy color in updatePresentation keeps the branch chosen
   * here even if the scheme changes later.
   */
  private val isDark = EditorColorsManager.getInstance().isDarkEditor
  /**
   * True only for inline watch nodes; it enables the remove-on-click branch and is what
   * isCustomNode reports.
   */
  private val customNode = valueNode is InlineWatchNodeImpl
  override val name: @Nls String? = valueNode.name
  private lateinit var presentation: SimpleColoredText
  /**
   * Read and set through the inlay's current renderer in handleClick, and cleared by the hide
   * callback.
   */
  private var popupIsShown = false

  /**
   * Value markers come only from an XDebugSessionImpl; any other session type passes null.
   */
  private val treeCreator = XDebuggerTreeCreator(session.project, session.debugProcess.editorsProvider, session.currentPosition,
                                                 (session as? XDebugSessionImpl)?.valueMarkers)

  init {
    // presentation is lateinit, so it must be filled here before the base class can paint.
    updatePresentation()
    specialRenderId = ID
  }

  override fun onClick(inlay: Inlay<*>, event: EditorMouseEvent) {
    // Removal needs x strictly past the remove coordinate; the popup needs x at or past the text
    // start. If the text starts at 40, a click at 39 does nothing.
    if (customNode && event.mouseEvent.x > myRemoveXCoordinate) {
      (session as XDebugSessionImpl).sessionTab?.watchesView?.removeWatches(listOf(valueNode))
      // Refreshes the inlay after its watch is removed.
      inlay.update()
    }
    else if (event.mouseEvent.x >= myTextStartXCoordinate) {
      handleClick(inlay)
    }
  }

  private fun handleClick(inlay: Inlay<*>) {
    JupyterVarsCollector.CLICK_INLINE_CURRENT_LINE_EVENT.log()

    // Throws ClassCastException if the inlay carries a different renderer type.
    val inlayRenderer = inlay.renderer as JupyterInlineDebugRenderer
    if (inlayRenderer.popupIsShown) {
      return
    }

    val descriptor = InlineDebugRenderer.getXValueDescriptor(valueNode)
    // Bottom-left of the inlay: bounds (10, 20, w, 16) give Point(10, 36); bounds!! throws when
    // the inlay has no bounds.
    val location = inlay.bounds!!.run { Point(x, y + height) }

    inlayRenderer.popupIsShown = true

    // The reset is posted with invokeLater, so the flag is always cleared on the UI thread.
    val hidePopupRunnable = Runnable { ApplicationManager.getApplication().invokeLater { inlayRenderer.popupIsShown = false } }

    // The first registered provider that accepts the node wins; with none, the tree popup below is
    // used.
    val popupProvider = InlineValuePopupProvider.EP_NAME.findFirstSafe { it.accepts(valueNode) }
    val editor = inlay.editor

    if (popupProvider != null) {
      popupProvider.showPopup(valueNode, session, position, treeCreator, editor, location, hidePopupRunnable)
    }
    else {
      JupyterInlineTreeInlayPopup.showTreePopup(treeCreator, descriptor, editor, location, editor.project!!, hidePopupRunnable)
    }
  }

  override fun getPresentation() = presentation

  override fun isCustomNode() = customNode

  /**
   * An error value is recognised only by its node carrying the error icon.
   */
  override fun isErrorMessage() = XDebuggerUIConstants.ERROR_MESSAGE_ICON == valueNode.icon

  @RequiresBackgroundThread
  override fun calculateIsInExecutionPoint(): Boolean = true

  private fun updatePresentation() {
    // Dark editors use NORMAL_DARK_COLOR, others Gray._135; a null name becomes empty text.
    val attributes = TextAttributes(JBColor.lazy { if (isDark) NORMAL_DARK_COLOR else Gray._135 }, null, null, null, Font.ITALIC)
    presentation = SimpleColoredText().apply {
      append(name ?: "", SimpleTextAttributes.fromTextAttributes(attributes))
    }
  }

  companion object {
    /**
     * Stored in specialRenderId by every instance.
     */
    const val ID = "JupyterInlayDebugRenderer"

    private val NORMAL_DARK_COLOR = Color(0x3d8065)

    /**
     * Read by the base class to pick the scheme's inlined-value colors.
     */
    internal val ATTRIBUTES_KEY: TextAttributesKey = DebuggerColors.INLINED_VALUES
  }
}
