/*
 * A concrete evaluate response body, whose presentationHint uses the implementation type; nullable
 * fields have no defaults, so callers must pass them.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class EvaluateResponseBodyImpl(
    override val result: String,
    override val type: String?,
    override val presentationHint: VariablePresentationHintImpl?,
    override val variablesReference: Int,
    override val namedVariables: Int?,
    override val indexedVariables: Int?,
    override val memoryReference: Int?
) : EvaluateResponseBody
