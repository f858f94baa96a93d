/*
 * Arguments for a stack-trace request: a thread id plus optional start frame, level count and
 * format.
 */
package com.intellij.jupyter.py.debugger.remote.dap

interface StackTraceArguments {
    val threadId: Int
    val startFrame: Int?
    val levels: Int?
    val format: StackFrameFormat?
}
