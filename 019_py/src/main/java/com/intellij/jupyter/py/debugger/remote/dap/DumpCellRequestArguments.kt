/*
 * Argument payload for a dumpCell request, holding the code text as a single string.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class DumpCellRequestArguments(val code: String)
