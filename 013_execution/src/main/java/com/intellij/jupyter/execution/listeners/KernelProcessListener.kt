package com.intellij.jupyter.execution.listeners

/**
 * Hears the events of a kernel that runs in its own process.
 */
interface KernelProcessListener : KernelListener

/** This listener as a listener of a kernel process; it hears the base events only. */
fun KernelListener.toProcessListener(): KernelProcessListener =
  this as? KernelProcessListener ?: object : KernelProcessListener, KernelListener by this {}
