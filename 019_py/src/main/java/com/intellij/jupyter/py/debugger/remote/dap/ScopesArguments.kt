package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Arguments for 'scopes' request.
 */
interface ScopesArguments {
    /** Retrieve the scopes for the stack frame identified by frameId. The frameId must have been obtained in
     * the current suspended state. */
    val frameId: Int
}
