/*
 * Stack-frame formatting flags layered on ValueFormat; each flag is nullable, so unset stays
 * distinct from false.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface StackFrameFormat : ValueFormat {
    val parameters: Boolean?
    val parameterTypes: Boolean?
    val parameterNames: Boolean?
    val parameterValues: Boolean?
    val line: Boolean?
    val module: Boolean?
    val includeAll: Boolean?

}
