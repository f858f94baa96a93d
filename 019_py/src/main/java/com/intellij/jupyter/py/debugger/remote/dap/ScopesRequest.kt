package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

/**
 * Scopes request; value of command field is 'scopes'.
 * The request returns the variable scopes for a given stackframe ID.
 */
interface ScopesRequest : Request {
    /** The command to execute.  */
    @get:JsonProperty("command")
    override val command: String
        get() = "scopes"

    /** Object containing arguments for the command.  */
    override val arguments: ScopesArguments
}
