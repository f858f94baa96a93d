// Stand-in for the host's UI helpers, called members only.
package com.intellij.util.ui

import java.awt.EventQueue

object UIUtil {
  enum class FontColor { NORMAL, BRIGHTER }

  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeLater(runnable)
  }

  @JvmStatic
  fun invokeAndWaitIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  @JvmStatic fun getLabelFont(): java.awt.Font = javax.swing.UIManager.getFont("Label.font") ?: java.awt.Font(java.awt.Font.DIALOG, java.awt.Font.PLAIN, 13)
  @JvmStatic fun getLabelForeground(): java.awt.Color = javax.swing.UIManager.getColor("Label.foreground") ?: java.awt.Color.BLACK
  @JvmStatic fun getLabelInfoForeground(): java.awt.Color = javax.swing.UIManager.getColor("Label.infoForeground") ?: java.awt.Color.GRAY
  @JvmStatic fun getWarningIcon(): javax.swing.Icon? = javax.swing.UIManager.getIcon("OptionPane.warningIcon")

  /** Whether the keyboard focus owner is the component or lies inside it. */
  @JvmStatic
  fun isFocusAncestor(component: java.awt.Component): Boolean =
    java.awt.KeyboardFocusManager.getCurrentKeyboardFocusManager().focusOwner?.let { javax.swing.SwingUtilities.isDescendingFrom(it, component) } == true

  /** The nearest enclosing component of the class, or null. */
  @JvmStatic
  fun <T> getParentOfType(cls: Class<out T>, component: java.awt.Component?): T? {
    var c = component
    while (c != null) {
      if (cls.isInstance(c)) return cls.cast(c)
      c = c.parent
    }
    return null
  }
}
