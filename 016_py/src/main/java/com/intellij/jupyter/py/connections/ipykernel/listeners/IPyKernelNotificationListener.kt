/*
 * Shows an information notification in the project when an ipykernel process is about to start and
 * when it is about to terminate, naming the notebook's file in each. Each callback builds its
 * message from a bundle key and the notebook file name. The two callbacks differ only in message
 * key, display ID and when the file is read.
 */
package com.intellij.jupyter.py.connections.ipykernel.listeners

import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.execution.listeners.KernelProcessListener
import com.intellij.jupyter.execution.listeners.events.KernelNotificationStartedEvent
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project

class IPyKernelNotificationListener(
  private val project: Project,
) : KernelProcessListener {
  /**
   * Runs before the kernel notification starts. The file is read inside the runInEdt block, so it
   * is taken from the event source when the block runs on the event dispatch thread, not when this
   * method is called.
   */
  override fun beforeNotificationStarted(event: KernelNotificationStartedEvent) {
    runInEdt {
      val virtualFile = event.eventSource.notebookVirtualFile

      // This message key and display ID pair with those in kernelWillTerminate, so start and stop
      // notifications stay distinguishable.
      JupyterNotification.JUPYTER_NOTIFICATION_GROUP
        .createNotification(
          JupyterPyBundle.message("notification.ipykernel.process.started", virtualFile.file.name),
          NotificationType.INFORMATION,
        )
        .setDisplayId("ipykernel.process.started")
        .notify(project)
    }
  }

  /**
   * Here the notebook file is read from the process handler on the calling thread, before
   * launchEdt. The launched block then only formats and shows the message.
   */
  override fun kernelWillTerminate(event: KernelProcessEvent) {
    val backedFile = event.kernelsProcessHandler.notebookVirtualFile
    launchEdt {
      JupyterNotification.JUPYTER_NOTIFICATION_GROUP
        .createNotification(
          JupyterPyBundle.message("notification.ipykernel.process.stopped", backedFile.file.name),
          NotificationType.INFORMATION,
        )
        .setDisplayId("ipykernel.process.stopped")
        .notify(project)
    }
  }
}
