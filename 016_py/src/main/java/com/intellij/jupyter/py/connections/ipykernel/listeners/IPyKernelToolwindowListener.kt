/*
 * Keeps the per-notebook kernel process tool window in step with the kernel's lifecycle through
 * the project's KernelProcessToolWindowCoordinatorService. On start, it creates the notebook's
 * entry if needed and attaches the process to it. On termination, it only reaches an entry that
 * already exists.
 */
package com.intellij.jupyter.py.connections.ipykernel.listeners

import com.intellij.jupyter.execution.kernel.KernelProcessAttachable
import com.intellij.jupyter.execution.listeners.KernelProcessListener
import com.intellij.jupyter.execution.listeners.events.KernelNotificationStartedEvent
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent
import com.intellij.jupyter.execution.toolwindow.KernelProcessToolWindowCoordinatorService
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.project.Project

class IPyKernelToolwindowListener(private val project: Project) : KernelProcessListener {

  /**
   * Deferred to the event dispatch thread via runInEdt. The cast assumes the event source
   * implements KernelProcessAttachable, and any other source throws ClassCastException. If
   * getOrCreate returns null, onStarted is skipped.
   */
  override fun beforeNotificationStarted(event: KernelNotificationStartedEvent) {
    runInEdt {
      val backedFile = event.eventSource.notebookVirtualFile
      KernelProcessToolWindowCoordinatorService
        .getInstance(project)
        .getOrCreate(backedFile)
        ?.onStarted((event.eventSource as KernelProcessAttachable))
    }
  }

  /**
   * Unlike start, this runs on the calling thread and uses get. A notebook with no entry therefore
   * gets none created, and the call does nothing.
   */
  override fun kernelWillTerminate(event: KernelProcessEvent) {
    val backedFile = event.kernelsProcessHandler.notebookVirtualFile

    KernelProcessToolWindowCoordinatorService
      .getInstance(project)
      .get(backedFile)
      ?.onWillTerminate(event)
  }
}
