package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * The Event interface is a ProtocolMessage that represents a message sent from the DA to the debugger.
 * This interface defines an Event message with the following properties:
 * - type: A constant value of "event" that identifies this as an event message.
 * - event: The name of the event that is being reported.
 * - body: The event-specific information, which can be any value.
 */
interface Event : ProtocolMessage {
  /**
   * JsonIgnore keeps this constant off the getter, so "type" is not written from it.
   */
  @get:JsonIgnore
  override val type: String
    get() = "event"
  /**
   * Consumers switch on this name to interpret body.
   */
  val event: String
  /**
   * Untyped, so callers must cast or convert body according to the event name.
   */
  val body: Any?
}
