/*
 * Concrete continue request; it narrows arguments to ContinueArgumentsImpl, so callers build that
 * class.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ContinueRequestImpl(
        override val seq: Int,
        override val arguments: ContinueArgumentsImpl
) : ContinueRequest
