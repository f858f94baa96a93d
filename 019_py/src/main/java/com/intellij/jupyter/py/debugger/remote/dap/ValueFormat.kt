package com.intellij.jupyter.py.debugger.remote.dap

/**
 * Provides formatting information for a value.
 */
interface ValueFormat {

    /**
     *  Display the value in hex.
     */
    val hex: Boolean?
}
