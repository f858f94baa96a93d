/*
 * Breakpoint at a line, with optional column, condition, hit condition and log message.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface SourceBreakpoint {
    val line: Int
    val column: Int?
    val condition: String?
    val hitCondition: String?
    val logMessage: String?
}
