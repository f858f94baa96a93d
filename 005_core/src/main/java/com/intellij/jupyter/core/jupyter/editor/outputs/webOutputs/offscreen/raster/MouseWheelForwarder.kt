/*
 * Forwards AWT mouse wheel events from an offscreen notebook output into a JCEF page and carries
 * the page's answers back to Swing. When a page finishes loading, injected script links two page
 * functions to the two JS queries. forwardMouseWheelEvent may hold a vertical event briefly so it
 * can merge with a shifted (horizontal) event at the same point. sendEvent then scales the
 * coordinates, stores a callback under a fresh id and calls the page's sendMouseWheelEvent. Page
 * replies with that id either rewrite the stored AWT event for CEF or redispatch wheel events to
 * the component's parent on the EDT. Callbacks expire one second after being stored, so late
 * replies are dropped.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.raster

import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.node.ObjectNode
import com.github.benmanes.caffeine.cache.Cache
import com.github.benmanes.caffeine.cache.Caffeine
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.jcef.HasViewport
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.NotebookGraphicsConfigurationManager
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.registry.Registry
import com.intellij.ui.jcef.JBCefBrowserBase
import com.intellij.ui.jcef.JBCefJSQuery
import java.awt.Component
import java.awt.Point
import java.awt.event.InputEvent
import java.awt.event.MouseEvent
import java.awt.event.MouseWheelEvent
import java.time.Duration
import java.time.temporal.ChronoUnit
import java.util.concurrent.atomic.AtomicInteger
import javax.swing.SwingUtilities
import kotlin.math.roundToInt
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter

class MouseWheelForwarder(
  private val browser: JBCefBrowserBase,
  private val graphicsConfigurationManager: NotebookGraphicsConfigurationManager,
) {
  /**
   * Deltas are multiplied by this factor in getDelta before they reach the page and divided by it
   * when replies come back, so a round trip returns AWT rotation units.
   */
  private val wheelFactor: Int = Registry.intValue("ide.browser.jcef.osr.wheelRotation.factor")
  private val id = AtomicInteger(0)
  /**
   * Keyed by "Callback_<n>" ids from sendEvent; expiry counts from the put, not from the last
   * read.
   */
  private val callbacks: Cache<String, OriginalMouseEventToCallback> = Caffeine.newBuilder()
    .expireAfterWrite(Duration.of(1, ChronoUnit.SECONDS))
    .build<String, OriginalMouseEventToCallback>()
  /**
   * A vertical event not yet sent, waiting in case a matching horizontal event arrives right after
   * it.
   */
  private var _postponedVerticalScroll: MouseWheelEvent? = null
  private val queryWheelEvent = JBCefJSQuery.create(browser).also { Disposer.register(browser, it) }
  private val sendWheelEventToCef = JBCefJSQuery.create(browser).also { Disposer.register(browser, it) }
  private val objectMapper = ObjectMapper()

  init {
    browser.jbCefClient.addLoadHandler(object : CefLoadHandlerAdapter() {
      override fun onLoadEnd(browser: CefBrowser, frame: CefFrame, httpStatusCode: Int) {
        // Injection is skipped when the load ends with any status other than 200, so the page
        // functions are never defined for that load.
        if (httpStatusCode != 200) return

        injectJs(browser)
      }
    }, browser.cefBrowser)

    // Handles the page's sendWheelEventToCef call; the handler returns null, so the page gets no
    // response value.
    sendWheelEventToCef.addHandler { data ->
      val updatedMouseWheelEvent = getUpdatedMouseWheelEvent(data)

      if (updatedMouseWheelEvent != null) {
        browser.cefBrowser.sendMouseWheelEvent(updatedMouseWheelEvent)
      }

      null
    }

    // The callback is removed before it runs, so each id is handled at most once here; an expired
    // or already used id does nothing.
    queryWheelEvent.addHandler { data ->
      val eventJson = objectMapper.readTree(data) as ObjectNode
      val id = eventJson["id"].asText()

      val callback = callbacks.getIfPresent(id)
      callbacks.invalidate(id)

      callback?.let {
        val cefMouseWheelEvent = createCefMouseWheelEvent(eventJson)
        it.callback(cefMouseWheelEvent)
      }

      null
    }
  }

  /**
   * Reads the cache without invalidating, so a later queryWheelEvent reply with the same id still
   * finds the callback. The stored original AWT event is mutated through reflection and returned
   * rather than copied.
   */
  private fun getUpdatedMouseWheelEvent(data: String): MouseWheelEvent? {
    val eventJson = objectMapper.readTree(data) as ObjectNode

    val ifPresent = callbacks.getIfPresent(eventJson["id"].asText())

    if (ifPresent != null) {
      val originalEvent = ifPresent.originalEvent
      if (originalEvent != null) {
        val lastEvent = originalEvent
        val deltaY = eventJson["deltaY"].asDouble() / wheelFactor
        val deltaX = eventJson["deltaX"].asDouble() / wheelFactor
        val cefX = eventJson["x"].asInt()
        val cefY = eventJson["y"].asInt()

        // The vertical delta wins whenever it is non-zero. For example, with wheelFactor 50,
        // deltaY 0 and deltaX 100, deltaX becomes 2.0, giving 50.0 on Windows and -50.0 elsewhere.
        val preciseWheelRotation = (if (deltaY != 0.0) deltaY else deltaX) * if (SystemInfo.isWindows) 25 else -25

        // toInt truncates toward zero, so -12.5 becomes -12.
        val wheelRotation = preciseWheelRotation.toInt()
        // When the reflective lookup found no such field, the value on the event stays unchanged.
        wheelRotationField?.set(lastEvent, wheelRotation)
        preciseWheelRotationField?.set(lastEvent, preciseWheelRotation)
        mouseEventXField?.set(lastEvent, cefX)
        mouseEventYField?.set(lastEvent, cefY)

        return lastEvent
      }
    }

    return null
  }

  /**
   * Builds the value handed to a registered callback, with deltas divided back into AWT units.
   */
  private fun createCefMouseWheelEvent(eventJson: ObjectNode): CefMouseWheelEvent {
    val defaultPrevented = eventJson["defaultPrevented"].asBoolean()

    val cefX = eventJson["x"].asInt()
    val cefY = eventJson["y"].asInt()
    val deltaY = eventJson["deltaY"].asDouble() / wheelFactor
    val deltaX = eventJson["deltaX"].asDouble() / wheelFactor
    val timestamp = eventJson["timeStamp"].asLong()
    val altKey = eventJson["altKey"].asBoolean()
    val ctrlKey = eventJson["ctrlKey"].asBoolean()
    val shiftKey = eventJson["shiftKey"].asBoolean()

    return CefMouseWheelEvent(cefX, cefY, deltaX, deltaY, timestamp, altKey, ctrlKey, shiftKey, defaultPrevented)
  }

  /**
   * The loaded script text comes first so the two bridge functions are defined after it on
   * window.__IntelliJTools.
   */
  private fun injectJs(browser: CefBrowser) {
    browser.executeJavaScript("""
          $processMouseWheelJs
          window.__IntelliJTools.processWheelEvent = function(data) {
                ${queryWheelEvent.inject("data")} 
          };
          window.__IntelliJTools.sendWheelEventToCef = function(data) {
                ${sendWheelEventToCef.inject("data")} 
          };          
          """, browser.url, 0)
  }

  /**
   * shiftX and shiftY are added after DPI scaling, so they are in page coordinates.
   */
  fun forwardMouseWheelEvent(e: MouseWheelEvent, shiftX: Int = 0, shiftY: Int = 0) {
    // vertical scroll comes without SHIFT_DOWN_MASK, horizontal scroll comes with it
    if ((e.modifiersEx and MouseEvent.SHIFT_DOWN_MASK) == 0) {
      // combine vertical and horizontal events if they come one by one immediately (what is common from touchpad)
      // otherwise send only vertical
      sendPostponedEvent(shiftX, shiftY)
      // Any earlier pending event was flushed just above, so at most one vertical event waits at a
      // time.
      _postponedVerticalScroll = e

      // if horizontal event does not follow then previous vertical event will be sent here
      SwingUtilities.invokeLater {
        sendPostponedEvent(shiftX, shiftY)
      }
    }
    else if (canMergeEvent(e)) {
      val deltaX = e.preciseWheelRotation
      val deltaY = _postponedVerticalScroll?.preciseWheelRotation ?: 0.0
      sendEvent(e, shiftX, shiftY, deltaX, deltaY)
      _postponedVerticalScroll = null
    }
    else {
      // Flushing first keeps the pending vertical event ahead of this horizontal one.
      sendPostponedEvent(shiftX, shiftY)
      sendEvent(e, shiftX, shiftY)
    }
  }

  /**
   * Merging needs a pending event and a shifted event with the same x, y, component and scroll
   * type.
   */
  private fun canMergeEvent(e: MouseWheelEvent): Boolean {
    val postponed = _postponedVerticalScroll ?: return false
    if ((e.modifiersEx and MouseEvent.SHIFT_DOWN_MASK) > 0 &&
        postponed.x == e.x
        && postponed.y == e.y
        && postponed.component == e.component
        && postponed.scrollType == e.scrollType) {
      return true
    }
    return false
  }

  /**
   * Clearing the field after a send or merge turns the invokeLater flush into a no-op.
   */
  private fun sendPostponedEvent(shiftX: Int, shiftY: Int) {
    _postponedVerticalScroll?.let { sendEvent(it, shiftX, shiftY) }
    _postponedVerticalScroll = null
  }

  private fun sendEvent(e: MouseWheelEvent, shiftX: Int, shiftY: Int) {
    val (deltaX, deltaY) = if ((e.modifiersEx and MouseEvent.SHIFT_DOWN_MASK) == 0) {
      0.0 to e.preciseWheelRotation
    }
    else {
      e.preciseWheelRotation to 0.0
    }

    sendEvent(e, shiftX, shiftY, deltaX, deltaY)
  }

  /**
   * Scale is 1 in hiDpi mode, otherwise 1/screenScale. For example, screenScale 2, point (100, 40)
   * and shiftX 10 give x = 60.0, which is inserted into the script as a float.
   */
  private fun sendEvent(e: MouseWheelEvent, shiftX: Int, shiftY: Int, deltaX: Double, deltaY: Double) {
    val scale = if (graphicsConfigurationManager.hiDpi) 1f
    else 1f / graphicsConfigurationManager.screenScale
    val component = e.component

    val point = if (component is HasViewport) {
      component.convertViewportPointToComponent(Point(e.x, e.y))
    }
    else {
      Point(e.x, e.y)
    }

    val (x, y) = (point.x * scale + shiftX) to (point.y * scale + shiftY)
    // Each send gets a new id, so replies for different events never share a callback.
    val id = "Callback_" + this.id.incrementAndGet()
    registerCallback(id, e, component)

    browser.cefBrowser.executeJavaScript(
      "window.__IntelliJTools.sendMouseWheelEvent('$id', $x, $y, ${getDelta(deltaX)}, ${getDelta(deltaY)}, " +
      "${e.getWhen()}, ${e.isShiftDown}, ${e.isAltDown}, ${e.isControlDown});",
      browser.cefBrowser.url,
      0)
  }

  /**
   * Unless the page prevented the default, up to two events go to the parent on the EDT: a
   * vertical one when shift is up and deltaY is non-zero, and a shifted one for any remaining
   * horizontal delta.
   */
  private fun registerCallback(id: String, e: MouseWheelEvent, component: Component) {
    callbacks.put(id, OriginalMouseEventToCallback(e) { event ->
      if (event.defaultPrevented) {
        return@OriginalMouseEventToCallback
      }

      runInEdt {
        val parent = component.parent

        var modifiers = if (event.altKey) InputEvent.ALT_DOWN_MASK else 0
        modifiers = if (event.ctrlKey) modifiers or InputEvent.CTRL_DOWN_MASK else modifiers
        modifiers = if (event.shiftKey) modifiers or InputEvent.SHIFT_DOWN_MASK else modifiers

        val isShift = (modifiers and InputEvent.SHIFT_DOWN_MASK) != 0

        val locationOnScreen = component.locationOnScreen
        // Coordinates are converted back from component to viewport space, reversing the
        // conversion in sendEvent.
        val (x, y) = if (component is HasViewport) {
          val point = component.convertComponentPointToViewport(Point(event.x, event.y))
          point.x to point.y
        }
        else {
          event.x to event.y
        }

        val absoluteX = locationOnScreen.x + x
        val absoluteY = locationOnScreen.y + y

        if (!isShift && event.deltaY != 0.0) {
          parent.dispatchEvent(
            MouseWheelEvent(
              component,
              MouseEvent.MOUSE_WHEEL,
              event.timestamp,
              modifiers,
              x,
              y,
              absoluteX,
              absoluteY,
              0,
              false,
              MouseWheelEvent.WHEEL_UNIT_SCROLL,
              1,
              event.deltaY.roundToInt(),
              event.deltaY))
        }

        // With shift held, the page's vertical delta is treated as horizontal. For example, shift
        // with deltaY 3.0 sends only one event, with rotation 3 and SHIFT set.
        val delta = if (isShift && event.deltaY != 0.0) {
          event.deltaY
        }
        else {
          event.deltaX
        }

        if (delta != 0.0) {
          // SHIFT is forced on so receivers treat this event as horizontal scrolling.
          modifiers = modifiers or InputEvent.SHIFT_DOWN_MASK

          parent.dispatchEvent(
            MouseWheelEvent(
              component,
              MouseEvent.MOUSE_WHEEL,
              event.timestamp,
              modifiers,
              x,
              y,
              absoluteX,
              absoluteY,
              0,
              false,
              MouseWheelEvent.WHEEL_UNIT_SCROLL,
              1,
              delta.roundToInt(),
              delta))
        }
      }
    })
  }

  /**
   * Inverse of the division by wheelFactor applied to incoming deltas.
   */
  private fun getDelta(preciseWheelRotation: Double): Double = preciseWheelRotation * wheelFactor

  /**
   * Pairs the AWT event that may be rewritten for CEF with the handler for the page's reply.
   */
  private data class OriginalMouseEventToCallback(val originalEvent: MouseWheelEvent, val callback: (CefMouseWheelEvent) -> Unit)

  companion object {
    // private AWT fields, overwritten on the original event before it is sent to CEF
    private val wheelRotationField by lazy {
      MouseWheelEvent::class.java.declaredFields.firstOrNull { it.name == "wheelRotation" }
        ?.apply { isAccessible = true }
    }
    private val preciseWheelRotationField by lazy {
      MouseWheelEvent::class.java.declaredFields.firstOrNull { it.name == "preciseWheelRotation" }
        ?.apply { isAccessible = true }
    }
    /**
     * x and y are declared on MouseEvent, and declaredFields lists only a class's own fields, so
     * the lookup uses MouseEvent rather than MouseWheelEvent.
     */
    private val mouseEventXField by lazy {
      MouseEvent::class.java.declaredFields.firstOrNull { it.name == "x" }
        ?.apply { isAccessible = true }
    }
    private val mouseEventYField by lazy {
      MouseEvent::class.java.declaredFields.firstOrNull { it.name == "y" }
        ?.apply { isAccessible = true }
    }

    /**
     * Resolved relative to the companion class's package and read once; null when the resource is
     * absent.
     */
    private val processMouseWheelJs by lazy {
      this::class.java.getResourceAsStream("processWheelEvent.js")
        ?.bufferedReader()
        ?.readText()
    }
  }
}
