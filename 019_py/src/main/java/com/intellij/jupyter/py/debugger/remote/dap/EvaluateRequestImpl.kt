/*
 * A concrete evaluate request, whose "evaluate" command comes from the interface getter.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class EvaluateRequestImpl(
    override val seq: Int,
    override val arguments: EvaluateArgumentsImpl
) : EvaluateRequest
