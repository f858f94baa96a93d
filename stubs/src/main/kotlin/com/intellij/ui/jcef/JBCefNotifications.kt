// Stand-in for the host's banners about the embedded browser's state.
package com.intellij.ui.jcef

import com.intellij.openapi.editor.Editor
import com.intellij.ui.EditorNotificationPanel

object JBCefNotifications {
  /** A warning banner for a browser that is not OK, or null when there is nothing to tell. */
  fun createEditorNotificationPanel(editor: Editor, status: JBCefHealthMonitor.Status): EditorNotificationPanel? {
    if (status == JBCefHealthMonitor.Status.OK) return null
    return EditorNotificationPanel(EditorNotificationPanel.Status.Warning).apply { text = "The embedded browser is not available ($status)" }
  }
}
