/*
 * Concrete 'scopes' request that stores only seq and arguments; command and type come from
 * inherited getters.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ScopesRequestImpl(
    override val seq: Int,
    override val arguments: ScopesArguments
) : ScopesRequest
