/*
 * Marks a request whose command getter returns "threads", which Jackson writes under the "command"
 * key.
 */
package com.intellij.jupyter.py.debugger.remote.dap

import com.fasterxml.jackson.annotation.JsonProperty

interface ThreadRequest : Request {

    @get:JsonProperty("command")
    override val command: String
        get() = "threads"
}
