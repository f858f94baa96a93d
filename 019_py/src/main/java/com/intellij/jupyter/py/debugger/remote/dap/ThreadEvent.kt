/*
 * Pins the event name to thread and, through the getter annotation, exposes the thread body to
 * Jackson under the key body.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

internal interface ThreadEvent : Event {
  override val event: String
    get() = "thread"

  /** Event-specific information. */
  @get:JsonProperty("body")
  override val body: ThreadEventBody
}
