package com.intellij.jupyter.py.debugger.remote.dap

/**
 * A client or debug adapter initiated request.
 */
interface Request : ProtocolMessage {

    /** The command to execute.  */
    val command: String

    /**
     * Object containing arguments for the command.
     */
    val arguments: Any?

    override val type: String
        get() = "request"
}
