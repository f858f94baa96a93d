/*
 * Immutable value pairing a thread's numeric id with its display name.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ThreadImpl(
    override val id: Int,
    override val name: String
) : Thread
