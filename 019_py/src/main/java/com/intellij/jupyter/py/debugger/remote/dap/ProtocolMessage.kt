package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Base class of requests, responses, and events.
 */
sealed interface ProtocolMessage {

    /** Sequence number (also known as message ID). For protocol messages of type 'request' this ID can be used to cancel the request.  */
    val seq: Int

    /** Message type. Values: 'request', 'response', 'event', etc.  */
    @get:JsonProperty("type")
    val type: String
}
