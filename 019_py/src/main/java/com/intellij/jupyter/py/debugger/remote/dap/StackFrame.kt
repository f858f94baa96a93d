package com.intellij.jupyter.py.debugger.remote.dap

/**
 * StackFrame's presentationHint takes the frame hints of StackFramePresentationHint, not the source ones.
 */
interface StackFrame {
    val id: Int
    val name: String
    val source: Source?
    val line: Int
    val column: Int
    val endLine: Int?
    val endColumn: Int?
    val canRestart: Boolean?
    /**
     * A memory reference for the current instruction pointer in this frame.
     */
    val instructionPointerReference: String?
    val moduleId: Any?
    val presentationHint: StackFramePresentationHint?
}
