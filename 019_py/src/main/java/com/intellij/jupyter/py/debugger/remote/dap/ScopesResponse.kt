package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Response to 'scopes' request.
 */
interface ScopesResponse : Response {
    /** Contains request result if success is true and optional error details if success is false.  */
    override val body: ScopesResponseBody
}
