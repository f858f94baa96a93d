/*
 * Stands in for a live debugger session when inline variable values are shown for a Jupyter
 * notebook file, with no debugger process behind it. It keeps a fixed state: paused and suspended,
 * never stopped, breakpoints reported as muted. The current position is built once from the file.
 * The debug process it hands out carries only a Python debugger editors provider. Nearly every
 * other call is a no-op or returns null, so callers get a position and an editors provider but no
 * frames, context or UI.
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

internal class MockJupyterRuntimeDebugSession(private val myProject: Project, file: VirtualFile) : XDebugSession {
  /**
   * Built once in init from the constructor's file; getCurrentPosition returns this same instance
   * on every call.
   */
  private val sourcePosition: JupyterInlineValuePosition

  init {
    sourcePosition = JupyterInlineValuePosition(file)
  }

  override fun isStopped(): Boolean {
    return false
  }

  /**
   * isPaused and isSuspended answer true while isStopped answers false, and no method here ever
   * changes these answers.
   */
  override fun isPaused(): Boolean {
    return true
  }

  override fun getDebugProcess(): XDebugProcess {
    // Each call creates a new anonymous process bound to this session. Its only override supplies
    // a fresh PyDebuggerEditorsProvider, so expression editing uses the Python debugger's editors.
    return object : XDebugProcess(this) {
      override fun getEditorsProvider(): PyDebuggerEditorsProvider {
        return PyDebuggerEditorsProvider()
      }
    }
  }

  override fun getExecutionEnvironment(): ExecutionEnvironment? {
    return null
  }

  override fun isSuspended(): Boolean {
    return true
  }

  /**
   * The stack frame, suspend context and top frame position are always null, so getCurrentPosition
   * is the only source of location this session offers.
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
   * Stepping, pausing, resuming and every breakpoint callback below do nothing, since the session
   * holds no state they could update.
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

  override fun setCurrentStackFrame(executionStack: XExecutionStack, frame: XStackFrame, isTopFrame: Boolean) {
  }

  override fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) {
  }

  override fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) {
  }

  override fun setBreakpointInvalid(breakpoint: XLineBreakpoint<*>, errorMessage: String?) {
  }

  /**
   * Returns false without reading the breakpoint or the suspend context.
   */
  override fun breakpointReached(breakpoint: XBreakpoint<*>, evaluatedLogExpression: String?, suspendContext: XSuspendContext): Boolean {
    return false
  }

  override fun positionReached(suspendContext: XSuspendContext) {
  }

  override fun sessionResumed() {
  }

  override fun stop() {
  }

  override fun setBreakpointMuted(muted: Boolean) {
  }

  /**
   * Always true, whatever was last passed to setBreakpointMuted.
   */
  override fun areBreakpointsMuted(): Boolean {
    return true
  }

  override fun getProject(): Project {
    return myProject
  }

  /**
   * Listeners are neither stored nor removed, so none of them is ever notified.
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
   * The session name is an empty string.
   */
  override fun getSessionName(): String {
    return ""
  }

  override fun getRunContentDescriptor(): RunContentDescriptor {
    // Throws a NullPointerException instead of returning a descriptor, so callers must not request
    // one from this session.
    throw NullPointerException()
  }

  override fun getRunProfile(): Nothing? {
    return null
  }

  override fun setPauseActionSupported(isSupported: Boolean) {
  }

  override fun rebuildViews() {
  }

  override fun <V : XSmartStepIntoVariant?> smartStepInto(handler: XSmartStepIntoHandler<V>?, variant: V) {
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

  override fun isMixedMode(): Boolean {
    return false
  }
}
