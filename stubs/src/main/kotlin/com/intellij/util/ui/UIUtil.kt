// Stand-in for the host's UI helpers, called members only.
package com.intellij.util.ui

import java.awt.EventQueue

object UIUtil {
  @JvmStatic
  fun invokeLaterIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeLater(runnable)
  }

  @JvmStatic
  fun invokeAndWaitIfNeeded(runnable: Runnable) {
    if (EventQueue.isDispatchThread()) runnable.run() else EventQueue.invokeAndWait(runnable)
  }

  @JvmStatic fun getLabelInfoForeground(): java.awt.Color = javax.swing.UIManager.getColor("Label.infoForeground") ?: java.awt.Color.GRAY
}
