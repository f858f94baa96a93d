/*
 * Reacts to kernel process lifecycle events for an ipykernel connection. On start, it works on the
 * EDT: it registers the event source with the notebook's tool window coordinator, creating the
 * entry if needed, and shows an information notification naming the notebook. When the kernel info
 * reply arrives, it logs how many milliseconds have passed since startTime. Before termination, it
 * informs an existing coordinator entry right away, then queues a stop notification on the EDT.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.jupyter.connections.fus.JupyterConnectionsCollector
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchEdt
import com.intellij.jupyter.core.jupyter.notification.JupyterNotification
import com.intellij.jupyter.execution.listeners.KernelProcessListener
import com.intellij.jupyter.execution.listeners.events.KernelInfoReplyReceivedEvent
import com.intellij.jupyter.execution.listeners.events.KernelNotificationStartedEvent
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent
import com.intellij.jupyter.execution.toolwindow.KernelProcessToolWindowCoordinatorService
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.notification.NotificationType
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project

/**
 * startTime is subtracted from System.nanoTime, so it must be a nanoTime reading taken when the
 * kernel launch began.
 */
class IPyKernelProcessListener(private val project: Project, private val startTime: Long) : KernelProcessListener {
  override fun beforeNotificationStarted(event: KernelNotificationStartedEvent) {
    runInEdt {
      val notebookFile = event.eventSource.notebookVirtualFile
      // getOrCreate may return null, and in that case only the notification below is shown.
      KernelProcessToolWindowCoordinatorService.getInstance(project).getOrCreate(notebookFile)?.onStarted(event.eventSource)

      val notebookName = notebookFile.file.name
      JupyterNotification.JUPYTER_NOTIFICATION_GROUP
        .createNotification(
          JupyterPyBundle.message("notification.ipykernel.process.started", notebookName),
          NotificationType.INFORMATION,
        )
        .setDisplayId("ipykernel.process.started")
        .notify(project)
    }
  }

  override fun kernelInfoReplyReceived(event: KernelInfoReplyReceivedEvent) {
    // Integer division turns the elapsed nanoseconds into whole milliseconds; for example,
    // 2_500_000_000 ns gives 2500 ms.
    val kernelTypeInitializationTime = (System.nanoTime() - startTime) / 1000000
    JupyterConnectionsCollector.logManagedServerInitTime(kernelTypeInitializationTime)
  }

  override fun kernelWillTerminate(event: KernelProcessEvent) {
    val notebookFile = event.kernelsProcessHandler.notebookVirtualFile
    // Unlike the start handler, this uses get, so no coordinator entry is created for a notebook
    // that never had one. It also runs on the calling thread before the notification is queued.
    KernelProcessToolWindowCoordinatorService.getInstance(project).get(notebookFile)?.onWillTerminate(event)

    // Show the termination notification on the EDT without waiting for it
    launchEdt {
      val notebookName = notebookFile.file.name
      JupyterNotification.JUPYTER_NOTIFICATION_GROUP
        .createNotification(
          JupyterPyBundle.message("notification.ipykernel.process.stopped", notebookName),
          NotificationType.INFORMATION,
        )
        .setDisplayId("ipykernel.process.stopped")
        .notify(project)
    }
  }
}
