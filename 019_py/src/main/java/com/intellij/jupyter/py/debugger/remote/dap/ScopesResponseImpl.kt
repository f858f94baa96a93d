/*
 * Concrete 'scopes' response that stores every field itself, with body narrowed to
 * ScopesResponseBodyImpl; type comes from the Response getter.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ScopesResponseImpl(
    override val seq: Int,
    override val request_seq: Int,
    override val success: Boolean,
    override val command: String,
    override val message: String?,
    override val body: ScopesResponseBodyImpl
) : ScopesResponse
