/*
 * Holds the scopes list with its elements narrowed to concrete ScopeImpl; an empty list means no
 * scopes.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ScopesResponseBodyImpl(
    override val scopes: List<ScopeImpl>
) : ScopesResponseBody
