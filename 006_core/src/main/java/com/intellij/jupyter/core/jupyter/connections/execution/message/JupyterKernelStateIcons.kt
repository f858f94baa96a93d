package com.intellij.jupyter.core.jupyter.connections.execution.message

import com.intellij.icons.AllIcons
import com.intellij.ui.AnimatedIcon
import javax.swing.Icon

/**
 * The icon shown for a kernel state: a spinner while it starts or runs code, a check mark when it
 * is idle, an error mark after an error, and an unknown mark when there is no kernel.
 */
fun JupyterKernelState?.getIconForKernelState(): Icon = when (this) {
  // Creates a new animated icon on each call.
  JupyterKernelState.STARTING, JupyterKernelState.BUSY -> AnimatedIcon.Default()
  JupyterKernelState.IDLE -> AllIcons.General.InspectionsOK
  JupyterKernelState.ERROR -> AllIcons.General.NotificationError
  // A null state means there is no kernel.
  null -> AllIcons.Nodes.Unknown
}
