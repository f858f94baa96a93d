/*
 * Generates random UUIDs and hands them out in their string form.
 */
package com.intellij.jupyter.core.jupyter.connections.execution.core

import java.util.UUID

class IdGenerator : UniqueGenerator<UUID, String>() {
  override fun next(): UUID {
    return UUID.randomUUID()
  }

  override fun UUID.asResult(): String {
    return this.toString()
  }
}
