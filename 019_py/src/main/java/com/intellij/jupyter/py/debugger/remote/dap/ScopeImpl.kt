/*
 * Concrete, immutable Scope in which every optional property defaults to null, so only name,
 * variablesReference and expensive must be supplied; source is narrowed to the concrete SourceImpl
 * type.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ScopeImpl(
    override val name: String,
    override val presentationHint: String? = null,
    override val variablesReference: Int,
    override val namedVariables: Int? = null,
    override val indexedVariables: Int? = null,
    override val expensive: Boolean,
    override val source: SourceImpl? = null,
    override val line: Int? = null,
    override val column: Int? = null,
    override val endLine: Int? = null,
    override val endColumn: Int? = null,
) : Scope
