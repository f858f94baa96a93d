/*
 * A serializable placeholder for a session listener. The constructor discards the listener it is
 * given, and getDSSessionListener always throws NotImplementedError.
 */
package com.intellij.jupyter.split.common.tables

import com.intellij.scientific.tables.api.DSSessionListener
import kotlinx.serialization.Serializable

@Serializable
class RemoteDSSessionListener() {
  constructor(listener: DSSessionListener) : this()

  fun getDSSessionListener(): DSSessionListener {
    throw NotImplementedError("We cannot serialize DSSessionListener and transfer to remote.")
  }
}
