package com.intellij.jupyter.execution.process

import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts

/**
 * Gives the ports a new kernel is to listen on.
 */
fun interface KernelPortsProvider {
  /**
   * This is a fun interface, so a lambda that returns ports serves as a provider.
   */
  fun getKernelPorts(): KernelPorts
}
