/*
 * Immutable data holder for the frameId argument of a 'scopes' request.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ScopesArgumentsImpl(
    override val frameId: Int
) : ScopesArguments
