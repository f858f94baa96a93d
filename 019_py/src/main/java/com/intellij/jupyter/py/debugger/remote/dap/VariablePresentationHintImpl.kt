/*
 * Concrete presentation hint. All four fields are nullable but, unlike VariableImpl, have no
 * defaults.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class VariablePresentationHintImpl(
    override val kind: String?,
    override val attributes: List<String>?,
    override val visibility: String?,
    override val lazy: Boolean?
) : VariablePresentationHint
