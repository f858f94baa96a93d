/*
 * A concrete evaluate response that takes command as a constructor value and types its body as the
 * implementation class.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class EvaluateResponseImpl(
    override val seq: Int,
    override val request_seq: Int,
    override val success: Boolean,
    override val command: String,
    override val message: String?,
    override val body: EvaluateResponseBodyImpl
) : EvaluateResponse
