/*
 * Hosts one slice of an off-screen browser rendering as a Swing component inside the notebook
 * editor. At construction it registers a viewport with the manager's shared raster. Painting,
 * preferred size and the shown flag all read from that viewport, and dispose removes it again.
 * Mouse and key input arriving here is scaled, shifted into the browser's coordinate space and
 * sent to the manager's browser, while presses also select the cell named by intervalPointer. The
 * data snapshot sets the editor keys to null, so editor actions find no editor while this
 * component supplies the context.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.intellij.ide.KeyboardAwareFocusOwner
import com.intellij.jupyter.core.jupyter.actions.DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.editor.outputs.util.MouseEventUtils
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.HasViewport
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookCefManager
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.cellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.notebooks.visualization.ui.NestedScrollingSupportImpl
import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.InjectedDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.jcef.JcefShortcutProvider

import java.awt.Dimension
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Point
import java.awt.event.KeyEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseListener
import java.awt.event.MouseMotionListener
import java.awt.event.MouseWheelEvent

import javax.swing.JComponent

import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

/**
 * top and height give the initial viewport bounds in the raster; the cefManager is shared, and its
 * raster, browser, popup and scaling state are used by every method here.
 */
class JcefOffScreenViewComponent(val cefManager: NotebookCefManager, top: Int, height: Int) :
  JComponent(),
  NotebookOutputInlayShowable,
  KeyboardAwareFocusOwner,
  Disposable,
  HasViewport,
  UiDataProvider {
  val viewPort: JcefOffscreenViewPort
  init {
    isOpaque = false
    putClientProperty("SkipClickProcessingForCellSelection", true)
    // The viewport is created before any listener is added, because each forwarded event and each
    // paint reads its bounds.
    viewPort = cefManager.raster.addViewPort(top, height, JcefOffScreenComponentControllerImpl(this))
    // key, mouse, mouse motion, input method and mouse wheel events
    enableEvents(133176L)
    enableInputMethods(true)
    isFocusable = true
    isRequestFocusEnabled = true
    // With traversal keys disabled, Tab arrives in processKeyEvent and reaches the browser instead
    // of moving focus.
    isFocusTraversalKeysEnabled = false

    addMouseMotionListener(object : MouseMotionListener {
      override fun mouseDragged(e: MouseEvent) {
        forwardMouseEvent(e)
      }

      override fun mouseMoved(e: MouseEvent) {
        forwardMouseEvent(e)
      }
    })
    addMouseListener(object : MouseListener {
      override fun mouseClicked(e: MouseEvent) {
        forwardMouseEvent(e, true)
      }

      // The event is forwarded first, then any button selects the cell under intervalPointer; with
      // no pointer, or a pointer whose get() is null, only the event is forwarded.
      override fun mousePressed(e: MouseEvent) {
        forwardMouseEvent(e, true)
        if (e.button != MouseEvent.BUTTON1) {
          // A non-left button pressed over a markdown cell switches the editor to command mode
          if (intervalPointer?.get()?.let { JupyterCellLinesProvider.Util.getJupyterCellType(it) } == JupyterCellType.MARKDOWN) {
            cefManager.editor.setMode(NotebookEditorMode.COMMAND)
          }
        }
        intervalPointer?.get()?.also {
          cefManager.editor.cellSelectionModel?.selectSingleCell(it)
        }
      }

      override fun mouseReleased(e: MouseEvent) {
        forwardMouseEvent(e, true)
      }

      // While the pointer is over this component it is the popup's current component; enter and
      // exit also pass the scaled-down y as an extra vertical shift.
      override fun mouseEntered(e: MouseEvent) {
        cefManager.popup.currentComponent = this@JcefOffScreenViewComponent
        forwardMouseEvent(e, false, shiftY = cefManager.graphicsConfigurationManager.scaleDown(e.y))
      }

      override fun mouseExited(e: MouseEvent) {
        forwardMouseEvent(e, false, shiftY = cefManager.graphicsConfigurationManager.scaleDown(e.y))
        cefManager.popup.currentComponent = null
      }
    })
    // Wheel events bypass forwardMouseEvent and go to the shared wheel forwarder without a shift.
    addMouseWheelListener {
      cefManager.mouseWheelForwarder.forwardMouseWheelEvent(it)
    }
    putClientProperty("JBCefBrowser.instance", cefManager.browser)

    // This component is both the shortcut target and the disposable that scopes the registrations.
    registerShortcuts(this, this)
  }

  /**
   * Set by the owner; while null, presses select no cell and uiDataSnapshot adds nothing.
   */
  var intervalPointer: NotebookIntervalPointer? = null

  override var shown: Boolean
    get() = viewPort.shown
    set(value) {
      viewPort.shown = value
    }

  /**
   * On systems other than Mac every key event skips the dispatcher; on Mac only events without
   * modifiers do, so modified keys still pass through it.
   */
  override fun skipKeyEventDispatcher(event: KeyEvent): Boolean {
    return !SystemInfo.isMac || event.modifiersEx == 0
  }

  /**
   * Consumed events are dropped; every other event goes to the browser and is then consumed.
   */
  override fun processKeyEvent(e: KeyEvent) {
    if (e.isConsumed) return
    if (!SystemInfo.isWindows) {
      // Typed events may come without a key code; reuse the one last seen for the same char
      if (e.id == KeyEvent.KEY_PRESSED || e.id == KeyEvent.KEY_RELEASED) {
        // The map is shared by all instances. Pressing 'a' with VK_A stores 'a' to VK_A, so a
        // later KEY_TYPED 'a' with VK_UNDEFINED gets VK_A; chars never seen stay VK_UNDEFINED.
        keyCharToKeyCode.put(e.keyChar, e.keyCode)
      }
      if (e.id == KeyEvent.KEY_TYPED && e.keyCode == KeyEvent.VK_UNDEFINED) {
        e.keyCode = keyCharToKeyCode.getOrDefault(e.keyChar, KeyEvent.VK_UNDEFINED)
      }
    }
    cefManager.cefBrowser.sendKeyEvent(e)
    e.consume()
  }

  /**
   * With the viewport at y=500 in the raster and cefScrollY=300, the shift is 200, and it is added
   * to every forwarded mouse y.
   */
  private fun getViewportYShift(): Int = viewPort.bounds.y - cefManager.raster.cefScrollY

  fun forwardMouseEvent(e: MouseEvent, requestFocus: Boolean = false, shiftX: Int = 0, shiftY: Int = 0) {
    if (requestFocus) {
      requestFocus()
    }
    // On HiDPI, coordinates pass unscaled; otherwise the factor is 1/screenScale, for example 0.5
    // at a scale of 2.
    val scaleFromJcefToJbUiScale = if (cefManager.graphicsConfigurationManager.hiDpi)
      1f
    else
      1f / cefManager.graphicsConfigurationManager.screenScale
    val modifiedEvent = MouseEventUtils.scaledAndShiftedCopy(e,
                                                             scaleFromJcefToJbUiScale, scaleFromJcefToJbUiScale,
                                                             shiftX = shiftX, shiftY = shiftY + getViewportYShift())
    cefManager.cefBrowser.sendMouseEvent(modifiedEvent)
  }

  override fun dispose() {
    // Releases this component's region of the shared raster.
    cefManager.raster.removeViewPort(viewPort)
  }

  override fun getPreferredSize(): Dimension {
    // Only the height goes through scaleUpHiDPIAware; the width comes straight from the viewport
    // bounds.
    return Dimension(viewPort.bounds.width, cefManager.graphicsConfigurationManager.scaleUpHiDPIAware(viewPort.bounds.height))
  }

  override fun paintComponent(g: Graphics) {
    super.paintComponents(g)
    viewPort.draw(g as Graphics2D)
  }

  /**
   * Each pair from JcefShortcutProvider names an action id and an action; the action gets the
   * shortcut set of the registered action with that id, scoped to uiComp and tied to disposable.
   */
  private fun registerShortcuts(uiComp: JComponent, disposable: Disposable) {
    val actionManager: ActionManager = ActionManager.getInstance()
    val actions = JcefShortcutProvider.getActions().iterator()

    while (actions.hasNext()) {
      val action = actions.next()
      (action.getSecond() as AnAction).registerCustomShortcutSet(actionManager.getAction(action.getFirst() as String).getShortcutSet(),
        uiComp, disposable)
    }
  }

  /**
   * Called by the popup component, which supplies its own point shift.
   */
  fun forwardMouseWheelEvent(e: MouseWheelEvent, shiftX: Int, shiftY: Int) {
    cefManager.mouseWheelForwarder.forwardMouseWheelEvent(e, shiftX, shiftY)
  }

  /**
   * Inverse of convertViewportPointToComponent. With bounds at (0, 500) and scroll 300, the point
   * (10, 20) becomes (10, -180), and the reverse turns it back into (10, 20).
   */
  override fun convertComponentPointToViewport(point: Point): Point {
    val shiftedPoint = Point(point)
    shiftedPoint.translate(-viewPort.bounds.x, -viewPort.bounds.y + cefManager.raster.cefScrollY)
    return shiftedPoint
  }

  override fun convertViewportPointToComponent(point: Point): Point {
    val shiftedPoint = Point(point)
    shiftedPoint.translate(viewPort.bounds.x, viewPort.bounds.y - cefManager.raster.cefScrollY)
    return shiftedPoint
  }

  /**
   * Keys are filled only when the interval resolves: the cell interval is published, the action
   * promoter is disabled and the three editor keys are set to null.
   */
  override fun uiDataSnapshot(sink: DataSink) {
    intervalPointer?.get()?.let { interval ->
      sink[NotebookDataContext.NOTEBOOK_CELL_LINES_INTERVAL] = interval
      sink[DISABLE_JUPYTER_EDITOR_ACTION_PROMOTER_KEY] = true
      sink.setNull(CommonDataKeys.EDITOR)
      sink.setNull(CommonDataKeys.HOST_EDITOR)
      sink.setNull(InjectedDataKeys.EDITOR)
    }
  }

  companion object {
    /**
     * Shared by every instance and created on the first key event on a system other than Windows.
     */
    private val keyCharToKeyCode: MutableMap<Char, Int> by lazy {
      mutableMapOf<Char, Int>()
    }

    /**
     * Runs once, when the companion is initialized, and registers the class with nested scrolling
     * support.
     */
    init {
      NestedScrollingSupportImpl.registerAsyncComponent(JcefOffScreenViewComponent::class)
    }
  }
}
