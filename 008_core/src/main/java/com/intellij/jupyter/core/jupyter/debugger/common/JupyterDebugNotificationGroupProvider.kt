/*
 * Lets extensions choose the notification group for debugger messages about a notebook file; the
 * companion asks registered extensions in order, takes the first non-null group, and returns null
 * when none answer.
 */
package com.intellij.jupyter.core.jupyter.debugger.common

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.notification.NotificationGroup
import com.intellij.openapi.extensions.ExtensionPointName

interface JupyterDebugNotificationGroupProvider {
  fun getNotificationGroup(file: BackedNotebookVirtualFile): NotificationGroup?

  companion object {
    val EP = ExtensionPointName.create<JupyterDebugNotificationGroupProvider>("com.intellij.jupyter.core.jupyter.debugger.notificationGroupProvider")

    fun getNotificationGroup(file: BackedNotebookVirtualFile): NotificationGroup? =
      EP.extensionList.firstNotNullOfOrNull { it.getNotificationGroup(file) }
  }
}
