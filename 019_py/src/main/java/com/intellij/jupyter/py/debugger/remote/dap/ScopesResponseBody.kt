package com.intellij.jupyter.py.debugger.remote.dap

/**
 * An empty scopes list is a valid result meaning no scopes are available.
 */
interface ScopesResponseBody {
    /** The scopes of the stack frame. If the array has length zero, there are no scopes available.  */
    val scopes: List<Scope>
}
