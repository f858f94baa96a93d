// Stand-in for the host's notifications shown above a diff viewer.
package com.intellij.diff.tools.util

import com.intellij.ui.EditorNotificationPanel
import java.awt.Color
import javax.swing.JComponent

object DiffNotifications {
  fun createDiffTooBig(): JComponent = createNotification("Contents are too big to compare")

  fun createError(): JComponent = createNotification("Cannot calculate differences")

  fun createNotification(text: String, background: Color? = null, status: EditorNotificationPanel.Status = EditorNotificationPanel.Status.Warning): JComponent =
    EditorNotificationPanel(null, background, null, status).apply { this.text = text }
}
