package com.intellij.jupyter.execution.listeners

import com.intellij.jupyter.execution.listeners.events.KernelInfoReplyReceivedEvent
import com.intellij.jupyter.execution.listeners.events.KernelNotificationStartedEvent
import com.intellij.jupyter.execution.listeners.events.KernelProcessEvent

/**
 * Hears the events of a kernel that runs in its own process.
 */
interface KernelProcessListener : KernelListener {
  /** The kernel process is started; its output is about to be reported. */
  fun beforeNotificationStarted(event: KernelNotificationStartedEvent) {}

  /** The kernel sent its first kernel_info_reply. */
  fun kernelInfoReplyReceived(event: KernelInfoReplyReceivedEvent) {}

  /** The kernel process is about to be stopped. */
  fun kernelWillTerminate(event: KernelProcessEvent) {}
}

/** This listener as a listener of a kernel process; it hears the base events only. */
fun KernelListener.toProcessListener(): KernelProcessListener =
  this as? KernelProcessListener ?: object : KernelProcessListener, KernelListener by this {}
