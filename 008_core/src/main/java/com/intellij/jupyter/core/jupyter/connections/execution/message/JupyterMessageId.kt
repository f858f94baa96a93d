/*
 * Wraps a message id string; the UUID constructor stores its toString form.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.message

import java.util.UUID

@JvmInline
value class JupyterMessageId(val id: String) {
  constructor(uuid: UUID) : this(uuid.toString())
}
