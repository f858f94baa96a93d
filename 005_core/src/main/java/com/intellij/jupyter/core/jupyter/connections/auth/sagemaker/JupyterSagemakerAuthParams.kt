/*
 * Marker auth parameters with no data, so every instance compares equal and all share hash code
 * zero.
 */
package com.intellij.jupyter.core.jupyter.connections.auth.sagemaker

import com.intellij.jupyter.core.jupyter.connections.auth.JupyterAuthParams

internal class JupyterSagemakerAuthParams : JupyterAuthParams {
  override fun equals(other: Any?): Boolean {
    return other is JupyterSagemakerAuthParams
  }

  override fun hashCode(): Int = 0
}
