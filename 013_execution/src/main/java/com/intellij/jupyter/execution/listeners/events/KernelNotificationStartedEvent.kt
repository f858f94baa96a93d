package com.intellij.jupyter.execution.listeners.events

import com.intellij.jupyter.execution.kernel.SeparateProcessKernelRunnableHandler

/**
 * The kernel process of [eventSource] is about to start reporting its output.
 */
class KernelNotificationStartedEvent(val eventSource: SeparateProcessKernelRunnableHandler) : KernelProcessEvent(eventSource)
