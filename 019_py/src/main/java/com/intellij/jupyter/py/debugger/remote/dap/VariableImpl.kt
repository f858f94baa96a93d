/*
 * Concrete Variable data class. Only name, value and variablesReference lack defaults, so every
 * other field may be omitted and then stays null.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariableImpl(
    override val name: String,
    override val value: String,
    override val type: String? = null,
    override val presentationHint: VariablePresentationHintImpl? = null,
    override val evaluateName: String? = null,
    override val variablesReference: Int,
    override val namedVariables: Int? = null,
    override val indexedVariables: Int? = null,
    override val memoryReference: String? = null
) : Variable
