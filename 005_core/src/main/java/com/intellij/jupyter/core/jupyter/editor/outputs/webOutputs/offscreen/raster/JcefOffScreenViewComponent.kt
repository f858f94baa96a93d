/*
 * Shows one rectangular region of a shared off-screen JCEF browser as a Swing component inside a
 * notebook output. On construction it registers a viewport with the manager's raster, then paints
 * that viewport's pixels and forwards mouse, wheel and key events to the shared browser, shifting
 * coordinates by the viewport's top and the browser's scroll offset. Mouse presses also select the
 * owning cell, and some presses switch the editor to command mode. The intervalPointer must be set
 * from outside for cell selection and the data snapshot to do anything. dispose removes the
 * viewport registered at construction.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.ide.KeyboardAwareFocusOwner
import com.intellij.jupyter.core.jupyter.actions.DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider.Util.jupyterCellType
import com.intellij.jupyter.core.jupyter.editor.outputs.util.MouseEventUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.HasViewport
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookCefManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.notebooks.visualization.ui.NestedScrollingSupportImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.progress.runBlockingMaybeCancellable
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.jcef.JcefShortcutProvider
import java.awt.AWTEvent
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent
import javax.swing.JComponent
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import org.jetbrains.annotations.TestOnly
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

class JcefOffScreenViewComponent(val idHash: Int, val cefManager: NotebookCefManager, top: Int, height: Int) : JComponent(), NotebookOutputInlayShowable, KeyboardAwareFocusOwner, Disposable, HasViewport, UiDataProvider {
  companion object {
    init {
      // Runs once, when the companion is first initialized, so the class is registered before any
      // instance handles scrolling.
      NestedScrollingSupportImpl.registerAsyncComponent(JcefOffScreenViewComponent::class)
    }

    // Last key code seen for each character, used to fill in key codes of KEY_TYPED events
    private val keyCharToKeyCode by lazy { mutableMapOf<Char, Int>() }
  }

  /**
   * Cell owning this output; while null or unresolved, presses select no cell and uiDataSnapshot
   * adds nothing.
   */
  var intervalPointer: NotebookIntervalPointer? = null
  val viewPort: JcefOffscreenViewPort

  init {
    isOpaque = false
    this.cursor = Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR)
    this.putClientProperty("SkipClickProcessingForCellSelection", true)
    // Registered under idHash with the given top and height; dispose removes this same idHash and
    // viewport pair from the raster.
    viewPort = cefManager.raster.addViewPort(idHash, top, height, JcefOffScreenComponentControllerImpl(this))
    // Enabling these masks lets processKeyEvent and the mouse process methods receive events even
    // without key listeners.
    enableEvents(AWTEvent.MOUSE_EVENT_MASK or AWTEvent.MOUSE_MOTION_EVENT_MASK or AWTEvent.MOUSE_WHEEL_EVENT_MASK or AWTEvent.KEY_EVENT_MASK or AWTEvent.INPUT_METHOD_EVENT_MASK)
    enableInputMethods(true)
    isRequestFocusEnabled = true
    // With traversal keys off, Tab and Shift+Tab arrive as key events for the browser instead of
    // moving Swing focus.
    focusTraversalKeysEnabled = false

    this.addMouseMotionListener(object : MouseMotionListener {
      override fun mouseDragged(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseMoved(e: MouseEvent) {
        forwardMouseEvent(e)
      }
    })

    this.addMouseListener(object : MouseListener {
      override fun mouseClicked(e: MouseEvent) {
        forwardMouseEvent(e, true)
      }

      override fun mousePressed(e: MouseEvent) {
        forwardMouseEvent(e, requestFocus = true)

        // Only non-left presses on a markdown cell switch the editor to command mode; the cell is
        // selected whatever the button.
        if (e.button != MouseEvent.BUTTON1) {
          val cellType = intervalPointer?.get()?.jupyterCellType
          if (cellType == JupyterCellType.MARKDOWN) {
            setMode(cefManager.editor, NotebookEditorMode.COMMAND)
          }
        }

        intervalPointer?.get()?.let {
          cefManager.editor.getCellSelectionModel()?.selectSingleCell(it)
        }
      }

      override fun mouseReleased(e: MouseEvent) {
        forwardMouseEvent(e, requestFocus = true)
      }

      override fun mouseEntered(e: MouseEvent) {
        cefManager.popup.currentComponent = this@JcefOffScreenViewComponent
        // Enter and exit events pass an extra vertical shift equal to the scaled-down event y,
        // added on top of viewportYShift.
        forwardMouseEvent(e, shiftY = cefManager.graphicsConfigurationManager.scaleDown(e.y))
      }

      override fun mouseExited(e: MouseEvent) {
        forwardMouseEvent(e, shiftY = cefManager.graphicsConfigurationManager.scaleDown(e.y))
        cefManager.popup.currentComponent = null
      }
    })

    this.addMouseWheelListener {
      cefManager.mouseWheelForwarder.forwardMouseWheelEvent(it)
    }
    this.putClientProperty("JBCefBrowser.instance", cefManager.browser)
    registerShortcuts(this, this)
  }

  override var shown: Boolean
    get() = viewPort.shown
    set(value) {
      viewPort.shown = value
    }

  /**
   * Offset added to every forwarded y: with bounds.y = 500 and cefScrollY = 200 the shift is 300.
   */
  private val viewportYShift get() = (viewPort.bounds.y - cefManager.raster.cefScrollY)

  /**
   * Inverse of convertViewportPointToComponent: with bounds (0, 500) and cefScrollY 200, component
   * point (10, 320) maps to viewport point (10, 20).
   */
  override fun convertComponentPointToViewport(point: Point): Point {
    return Point(point.x - viewPort.bounds.x, point.y - viewPort.bounds.y + cefManager.raster.cefScrollY)
  }

  override fun convertViewportPointToComponent(point: Point): Point {
    return Point(point.x + viewPort.bounds.x, point.y + viewPort.bounds.y - cefManager.raster.cefScrollY)
  }

  fun forwardMouseEvent(e: MouseEvent, requestFocus: Boolean = false, shiftX: Int = 0, shiftY: Int = 0) {
    // Events keep their click count, so the browser receives the clicks of a double click as one
    // gesture.
    if (e.isConsumed)
      // Events consumed elsewhere reach neither the browser nor the focus request.
      return
    if (requestFocus)
      this.requestFocus()
    // On hiDpi coordinates pass unscaled; otherwise they are divided by the screen scale, so a
    // scale of 2 gives 0.5 and halves x and y.
    val cefScale = if (cefManager.graphicsConfigurationManager.hiDpi) 1f else 1f / cefManager.graphicsConfigurationManager.screenScale
    val newEvent = MouseEventUtils.scaledAndShiftedCopy(e, cefScale, cefScale, shiftX, shiftY + viewportYShift)
    cefManager.cefBrowser.sendMouseEvent(newEvent)
  }

  override fun dispose() {
    cefManager.raster.removeViewPort(idHash, viewPort)
  }


  override fun getPreferredSize(): Dimension {
    return Dimension(viewPort.bounds.width, cefManager.graphicsConfigurationManager.scaleUpHiDPIAware(viewPort.bounds.height))
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponents(g)
    viewPort.draw(g)
  }

  override fun processKeyEvent(e: KeyEvent) {
    if (e.isConsumed)
      return
    // Off Windows, a KEY_TYPED event can arrive without a key code, so codes from pressed and
    // released events are remembered per character in a map shared by all instances.
    if (!SystemInfo.isWindows) {
      if (e.id == KeyEvent.KEY_PRESSED || e.id == KeyEvent.KEY_RELEASED) {
        keyCharToKeyCode[e.keyChar] = e.keyCode
      }

      if (e.id == KeyEvent.KEY_TYPED && e.keyCode == KeyEvent.VK_UNDEFINED) {
        // A character with no earlier pressed or released event keeps VK_UNDEFINED.
        e.keyCode = keyCharToKeyCode.getOrDefault(e.keyChar, KeyEvent.VK_UNDEFINED)
      }
    }
    cefManager.cefBrowser.sendKeyEvent(e)
    // Consuming stops further Swing processing of a key the browser already received.
    e.consume()
  }

  /**
   * Returns true everywhere except on macOS with a modifier held, so on a Mac Cmd+C yields false.
   */
  override fun skipKeyEventDispatcher(event: KeyEvent): Boolean = !SystemInfo.isMac || event.modifiersEx == 0

  /**
   * Each JCEF shortcut action gets the shortcut set of the IDE action with the paired id, bound to
   * this component and ending with its disposable; a null id throws.
   */
  private fun registerShortcuts(uiComp: JComponent?, disposable: Disposable?) {
    val actionManager = ActionManager.getInstance()
    for (p in JcefShortcutProvider.getActions()) {
      (p.second as AnAction).registerCustomShortcutSet(actionManager.getAction(p.first!!).shortcutSet, uiComp, disposable)
    }
  }

  /**
   * Unlike the listener added in init, this passes explicit shifts to the wheel forwarder.
   */
  fun forwardMouseWheelEvent(e: MouseWheelEvent, shiftX: Int, shiftY: Int) {
    cefManager.mouseWheelForwarder.forwardMouseWheelEvent(e, shiftX, shiftY)
  }

  /**
   * Marks this component's context as a cell output: the cell interval is supplied, the editor key
   * is cleared and the action promoter is disabled, only while the pointer resolves to a cell.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    intervalPointer?.get()?.let {
      sink.set(NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL, it)
      sink.set(NotebookDataContext.NOTEBOOK_CELL_INSERT_ABOVE, false)
      sink.set(NotebookDataContext.SHOW_TEXT, true)
      sink.set(DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY, true)
      sink.setNull(CommonDataKeys.EDITOR)
    }
  }

  /**
   * Blocks the calling thread until the browser's callback delivers the page source, which resumes
   * the suspended coroutine.
   */
  @TestOnly
  fun getSource(): String = runBlockingMaybeCancellable {
    return@runBlockingMaybeCancellable suspendCancellableCoroutine { continuation ->
      cefManager.cefBrowser.getSource { source ->
        continuation.resume(source)
      }
    }
  }
}
