/*
 * Body of a dumpCell response, holding the sourcePath string that the reply returns.
 */
package com.intellij.jupyter.py.debugger.remote.dap

data class DumpCellResponseBody(val sourcePath: String)
