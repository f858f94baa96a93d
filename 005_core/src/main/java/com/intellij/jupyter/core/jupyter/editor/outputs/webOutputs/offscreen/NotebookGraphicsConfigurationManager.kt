/*
 * Tracks the system scale and the JRE HiDPI flag for an editor's content component, keeping one
 * instance per editor. It re-reads both values whenever the component's graphicsConfiguration
 * property changes and notifies registered listeners when either differs. It also converts between
 * device and logical pixel values, and its HiDPI-aware variants skip the conversion when the JRE
 * already scales.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key
import com.intellij.ui.JreHiDpiUtil
import com.intellij.ui.scale.JBUIScale
import com.intellij.util.EventDispatcher
import java.awt.Container
import java.awt.Rectangle
import java.beans.PropertyChangeListener
import java.util.EventListener
import kotlin.math.ceil
import kotlin.math.roundToInt

class NotebookGraphicsConfigurationManager private constructor(private val component: Container) : Disposable {
  companion object {
    private val KEY = Key<NotebookGraphicsConfigurationManager>("NotebookGraphicsConfigurationManager")

    fun get(editor: Editor): NotebookGraphicsConfigurationManager {
      // The manager is created on first request and stored in the editor's user data, so later
      // calls for the same editor share one instance.
      var manager = editor.getUserData(KEY)

      if (manager == null) {
        manager = NotebookGraphicsConfigurationManager(editor.contentComponent)
        editor.putUserData(KEY, manager)
      }

      return manager
    }

    fun getScreenScale(editor: Editor) = get(editor).screenScale
  }

  fun interface ScreenScaleChangedListener : EventListener {
    fun screenScaleChanged(newScale: Float)
  }

  var screenScale = JBUIScale.sysScale(component.graphicsConfiguration)
    private set

  var hiDpi = JreHiDpiUtil.isJreHiDPI(component.graphicsConfiguration)
    private set

  val listeners = EventDispatcher.create(ScreenScaleChangedListener::class.java)!!

  private val propertyChangeListener = PropertyChangeListener {
    val newScreenScale = JBUIScale.sysScale(component.graphicsConfiguration)
    val newHiDpi = JreHiDpiUtil.isJreHiDPI(component.graphicsConfiguration)

    // Listeners fire only when the scale or the HiDPI flag actually changed, not on every
    // graphicsConfiguration event.
    if (screenScale != newScreenScale || newHiDpi != hiDpi) {
      screenScale = newScreenScale
      hiDpi = newHiDpi
      listeners.multicaster.screenScaleChanged(newScreenScale)
    }
  }

  init {
    // The listener stays attached until dispose removes it.
    component.addPropertyChangeListener("graphicsConfiguration", propertyChangeListener)
  }

  override fun dispose() {
    component.removePropertyChangeListener(propertyChangeListener)
  }

  fun scaleUpRect(rectangle: Rectangle) = Rectangle(scaleUp(rectangle.x),
                                                    scaleUp(rectangle.y),
                                                    scaleUp(rectangle.width),
                                                    scaleUp(rectangle.height))

  /**
   * When the JRE already applies HiDPI scaling, values pass through unchanged, and only in that
   * case is no manual scaling done.
   */
  fun scaleDownHiDPIAware(value: Int) = if (hiDpi) value else scaleDown(value)

  fun scaleUpHiDPIAware(value: Int) = if (hiDpi) value else scaleUp(value)

  /**
   * Ceil keeps scaled sizes from shrinking. For example, 3 at scale 1.5 gives 4.5, which becomes
   * 5.
   */
  fun scaleUp(value: Int) = ceil(value * screenScale).toInt()

  /**
   * Rounds to the nearest int. For example, 5 at scale 1.5 gives 3.33, which becomes 3.
   */
  fun scaleDown(value: Int) = (value / screenScale).roundToInt()
}
