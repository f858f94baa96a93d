/*
 * Tracks the system scale factor and the JRE HiDPI mode for an editor's content component. It
 * converts pixel values between device and logical units with these settings. One instance is
 * created lazily per editor and stored in the editor's user data. A listener on the component's
 * graphicsConfiguration property re-reads both settings and notifies registered listeners only
 * when either one changes. The property listener stays attached until dispose is called.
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

@Suppress("JoinDeclarationAndAssignment")
class NotebookGraphicsConfigurationManager private constructor(private val component: Container) : Disposable {

  interface ScreenScaleChangedListener : EventListener {
    fun screenScaleChanged(newScale: Float)
  }

  val listeners: EventDispatcher<ScreenScaleChangedListener> = EventDispatcher.create(ScreenScaleChangedListener::class.java)

  var screenScale: Float
    private set
  var hiDpi: Boolean
    private set

  /**
   * Listeners receive only the new scale, even when only the HiDPI flag changed.
   */
  private val propertyChangeListener = PropertyChangeListener { evt ->
    val newScale = JBUIScale.sysScale(component.graphicsConfiguration)
    val newHiDpi = JreHiDpiUtil.isJreHiDPI(component.graphicsConfiguration)

    if (screenScale != newScale || newHiDpi != hiDpi) {
      screenScale = newScale
      hiDpi = newHiDpi

      listeners.multicaster.screenScaleChanged(newScale)
    }
  }

  init {
    screenScale = JBUIScale.sysScale(component.graphicsConfiguration)
    hiDpi = JreHiDpiUtil.isJreHiDPI(component.graphicsConfiguration)

    component.addPropertyChangeListener("graphicsConfiguration", propertyChangeListener)
  }

  override fun dispose() {
    component.removePropertyChangeListener(propertyChangeListener)
  }

  fun scaleUpRect(rectangle: Rectangle): Rectangle =
    Rectangle(scaleUp(rectangle.x), scaleUp(rectangle.y), scaleUp(rectangle.width), scaleUp(rectangle.height))

  /**
   * When the JRE applies HiDPI scaling itself, the value passes through unchanged.
   */
  fun scaleDownHiDPIAware(value: Int): Int = if (hiDpi) value else scaleDown(value)

  fun scaleUpHiDPIAware(value: Int): Int = if (hiDpi) value else scaleUp(value)

  /**
   * The result rounds up, so scale 1.5 and value 3 give 4.5, which becomes 5.
   */
  fun scaleUp(value: Int): Int = ceil(screenScale * value).toInt()

  /**
   * The result rounds to the nearest integer, so 5 at scale 1.5 gives 3.33, which becomes 3.
   */
  fun scaleDown(value: Int): Int = (value / screenScale).roundToInt()

  companion object {
    private val KEY: Key<NotebookGraphicsConfigurationManager> = Key("NotebookGraphicsConfigurationManager")

    // The first call creates the instance from the editor's content component and caches it. Later
    // calls return the cached instance.
    fun get(editor: Editor): NotebookGraphicsConfigurationManager {
      return editor.getUserData(KEY) ?: run {
        NotebookGraphicsConfigurationManager(editor.contentComponent).also {
          editor.putUserData(KEY, it)
        }
      }
    }

    fun getScreenScale(editor: Editor): Float = get(editor).screenScale
  }
}
