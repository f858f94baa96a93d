/*
 * Concrete body whose list element type is narrowed to the ThreadImpl data class.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class ThreadResponseBodyImpl(
    override val threads: List<ThreadImpl>
) : ThreadResponseBody
