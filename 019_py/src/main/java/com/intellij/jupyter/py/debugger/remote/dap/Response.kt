package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonIgnore

/**
 * Response for a request.
 */
interface Response : ProtocolMessage {

    /** Sequence number of the corresponding request.  */
    val request_seq: Int

    /** Outcome of the request.  */
    val success: Boolean

    /** The command requested.  */
    val command: String

    /**
     * Contains error message if success == false.
     */
    val message: String?

    /**
     * Contains request result if success is true and optional error details if success is false.
     */
    val body: Any?

    @get:JsonIgnore
    override val type: String
        get() = "response"
}
