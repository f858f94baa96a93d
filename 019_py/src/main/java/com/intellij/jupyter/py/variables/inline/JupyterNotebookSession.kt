/*
 * Implements XDebugSession for one notebook file as a session that is always paused and suspended
 * and is never stopped. It has no stack frame, suspend context, top frame position or run profile.
 * Its current position is the JupyterInlineValuePosition built once from the file. The stepping,
 * breakpoint, listener and view methods have empty bodies, so calls to them change nothing and
 * registered listeners are never notified.
 */
package com.intellij.jupyter.py.variables.inline

import com.intellij.execution.runners.ExecutionEnvironment
import com.intellij.execution.ui.ConsoleView
import com.intellij.execution.ui.RunContentDescriptor
import com.intellij.execution.ui.RunnerLayoutUi
import com.intellij.openapi.Disposable
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.MessageType
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.xdebugger.XDebugProcess
import com.intellij.xdebugger.XDebugSession
import com.intellij.xdebugger.XDebugSessionListener
import com.intellij.xdebugger.XSourcePosition
import com.intellij.xdebugger.breakpoints.XBreakpoint
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XExecutionStack
import com.intellij.xdebugger.frame.XStackFrame
import com.intellij.xdebugger.frame.XSuspendContext
import com.intellij.xdebugger.stepping.XSmartStepIntoHandler
import com.intellij.xdebugger.stepping.XSmartStepIntoVariant
import com.jetbrains.python.debugger.PyDebuggerEditorsProvider
import javax.swing.Icon
import javax.swing.event.HyperlinkListener

class JupyterNotebookSession(private val project: Project, file: VirtualFile) : XDebugSession {
    /**
     * Built once, so every getCurrentPosition call returns the same instance.
     */
    private val sourcePosition = JupyterInlineValuePosition(file)
    override fun isStopped(): Boolean = false

    override fun isPaused(): Boolean = true

    override fun getProject(): Project = project

    /**
     * A new process object is created on each call, and it overrides only getEditorsProvider,
     * which returns a fresh Python editors provider.
     */
    override fun getDebugProcess(): XDebugProcess = object : XDebugProcess(this) {
        override fun getEditorsProvider(): PyDebuggerEditorsProvider {
            return PyDebuggerEditorsProvider()
        }
    }

    override fun getExecutionEnvironment(): ExecutionEnvironment? {
        return null
    }

    override fun isSuspended(): Boolean = true

    /**
     * The Nothing? return type means this can only ever return null.
     */
    override fun getCurrentStackFrame(): Nothing? {
        return null
    }

    override fun getSuspendContext(): Nothing? {
        return null
    }

    override fun getCurrentPosition(): JupyterInlineValuePosition {
        return sourcePosition
    }

    override fun getTopFramePosition(): Nothing? {
        return null
    }

    /**
     * No step takes place and no position or suspend state changes, so isPaused and isSuspended
     * stay true.
     */
    override fun stepOver(ignoreBreakpoints: Boolean) {

    }

    override fun stepInto() {
    }

    override fun stepOut() {
    }

    override fun forceStepInto() {
    }

    override fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) {
    }

    override fun pause() {
    }

    override fun resume() {
    }

    override fun showExecutionPoint() {
    }

    override fun setCurrentStackFrame(
        executionStack: XExecutionStack,
        frame: XStackFrame,
        isTopFrame: Boolean
    ) {
    }

    override fun updateBreakpointPresentation(
        breakpoint: XLineBreakpoint<*>,
        icon: Icon?,
        errorMessage: String?
    ) {
    }

    override fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) {

    }

    override fun setBreakpointInvalid(breakpoint: XLineBreakpoint<*>, errorMessage: String?) {
    }

    /**
     * Returning false tells callers that no breakpoint hit was handled.
     */
    override fun breakpointReached(
        breakpoint: XBreakpoint<*>,
        evaluatedLogExpression: String?,
        suspendContext: XSuspendContext
    ): Boolean = false

    override fun positionReached(suspendContext: XSuspendContext) {
    }

    override fun sessionResumed() {
    }

    override fun stop() {
    }

    override fun setBreakpointMuted(muted: Boolean) {
    }

    /**
     * Reports breakpoints as muted, while setBreakpointMuted leaves this unchanged.
     */
    override fun areBreakpointsMuted(): Boolean = true

    /**
     * The listener is dropped and the parent disposable is not used.
     */
    override fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable) {
    }

    override fun addSessionListener(listener: XDebugSessionListener) {
    }

    override fun removeSessionListener(listener: XDebugSessionListener) {
    }

    override fun reportMessage(message: String, type: MessageType, listener: HyperlinkListener?) {
    }

    /**
     * The session has no name to show, so this is always empty.
     */
    override fun getSessionName(): String {
        return ""
    }

    /**
     * Callers get a NullPointerException instead of a descriptor.
     */
    override fun getRunContentDescriptor(): RunContentDescriptor {
        throw java.lang.NullPointerException()
    }

    override fun getRunProfile(): Nothing? {
        return null
    }

    override fun setPauseActionSupported(isSupported: Boolean) {
    }

    override fun rebuildViews() {
    }

    override fun <V : XSmartStepIntoVariant> smartStepInto(
        handler: XSmartStepIntoHandler<V>?,
        variant: V
    ) {
    }

    override fun updateExecutionPosition() {
    }

    override fun initBreakpoints() {
    }

    override fun getConsoleView(): ConsoleView? {
        return null
    }

    override fun getUI(): RunnerLayoutUi? {
        return null
    }

    override fun isMixedMode(): Boolean = false
}
