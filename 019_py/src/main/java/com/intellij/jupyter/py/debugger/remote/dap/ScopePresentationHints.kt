package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Valid values used in the scope.presentationHint field. Values: 'arguments',
 * 'locals', 'registers', etc.
 */
class ScopePresentationHints {
    /**
     * The constant names are lowercase and equal their values; the wire string is the value, so
     * the Kotlin name can change freely.
     */
    companion object {
        /** Scope contains method arguments.  */
        const val arguments = "arguments"

        /** Scope contains local variables.  */
        const val locals = "locals"

        /** Scope contains registers. Only a single 'registers' scope
        should be returned from a 'scopes' request.  */
        const val registers = "registers"
    }
}
