/*
 * Concrete threads response. By the protocol's convention, request_seq echoes the seq of the
 * request being answered, and message may be null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ThreadResponseImpl(
    override val seq: Int,
    override val request_seq: Int,
    override val success: Boolean,
    override val command: String,
    override val message: String?,
    override val body: ThreadResponseBodyImpl
) : ThreadsResponse
