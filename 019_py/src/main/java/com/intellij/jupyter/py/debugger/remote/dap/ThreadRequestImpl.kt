/*
 * Concrete threads request carrying a sequence number and optional arguments, null by default.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ThreadRequestImpl(
    override val seq: Int,
    override val arguments: Any? = null
) : ThreadRequest
