/*
 * Implements XDebugSession as a session that always reports itself suspended and paused at one
 * fixed source position built from the given notebook file, with breakpoints muted and no stack
 * frame, suspend context or run profile. Its debug process only supplies the Python debugger
 * editors provider. Stepping, pausing, resuming, listener and breakpoint callbacks all do nothing,
 * so the session's state never changes after construction.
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

internal class JupyterNotebookXDebugSession(private val project: Project, file: VirtualFile) : XDebugSession {
  override fun getProject(): Project = project
  /**
   * Built once per session, so getCurrentPosition returns the same object on every call.
   */
  private val sourcePosition = JupyterInlineValuePosition(file)
  /**
   * Each call creates a new XDebugProcess bound to this session, and each editors-provider request
   * creates a new PyDebuggerEditorsProvider, so callers should not rely on getting the same
   * instance twice.
   */
  override fun getDebugProcess(): XDebugProcess = object : XDebugProcess(this) {
    override fun getEditorsProvider(): PyDebuggerEditorsProvider = PyDebuggerEditorsProvider()
  }

  override fun getExecutionEnvironment(): ExecutionEnvironment? {
    return null
  }

  /**
   * Suspended and paused are both true, yet getCurrentStackFrame and getSuspendContext return
   * null, so callers that read frames after checking suspension get null.
   */
  override fun isSuspended(): Boolean = true
  override fun getCurrentStackFrame(): Nothing? = null
  override fun getSuspendContext(): Nothing? = null
  override fun getCurrentPosition(): JupyterInlineValuePosition = sourcePosition
  override fun getTopFramePosition(): Nothing? = null
  override fun stepOver(ignoreBreakpoints: Boolean) = Unit
  override fun stepInto() = Unit
  override fun stepOut() = Unit
  override fun forceStepInto() = Unit
  override fun runToPosition(position: XSourcePosition, ignoreBreakpoints: Boolean) = Unit
  override fun pause() = Unit
  override fun resume() = Unit
  override fun showExecutionPoint() = Unit
  override fun setCurrentStackFrame(executionStack: XExecutionStack, frame: XStackFrame, isTopFrame: Boolean) = Unit
  override fun updateBreakpointPresentation(breakpoint: XLineBreakpoint<*>, icon: Icon?, errorMessage: String?) = Unit
  override fun setBreakpointVerified(breakpoint: XLineBreakpoint<*>) = Unit
  override fun setBreakpointInvalid(breakpoint: XLineBreakpoint<*>, errorMessage: String?) = Unit
  /**
   * Always returns false and keeps nothing from the breakpoint, log expression or suspend context.
   */
  override fun breakpointReached(
    breakpoint: XBreakpoint<*>,
    evaluatedLogExpression: String?,
    suspendContext: XSuspendContext
  ): Boolean = false

  override fun positionReached(suspendContext: XSuspendContext) = Unit

  override fun sessionResumed() {}
  override fun stop() {}
  override fun setBreakpointMuted(muted: Boolean) {}
  /**
   * Always true, and setBreakpointMuted ignores its argument, so the muted state cannot be
   * changed.
   */
  override fun areBreakpointsMuted(): Boolean = true
  override fun isStopped(): Boolean = false
  override fun isPaused(): Boolean = true
  override fun addSessionListener(listener: XDebugSessionListener, parentDisposable: Disposable) {}
  override fun addSessionListener(listener: XDebugSessionListener) {}
  override fun removeSessionListener(listener: XDebugSessionListener) {}
  override fun reportMessage(message: String, type: MessageType, listener: HyperlinkListener?) {}
  /**
   * The session name is the empty string.
   */
  override fun getSessionName(): String = ""
  /**
   * Has a non-null return type and throws NullPointerException on every call, so callers must not
   * request a run content descriptor from this session.
   */
  override fun getRunContentDescriptor(): RunContentDescriptor {
    throw NullPointerException()
  }

  override fun getRunProfile(): Nothing? {
    return null
  }

  override fun setPauseActionSupported(isSupported: Boolean) {}
  override fun rebuildViews() {}
  override fun <V : XSmartStepIntoVariant?> smartStepInto(handler: XSmartStepIntoHandler<V>?, variant: V) {}
  override fun updateExecutionPosition() {}
  override fun initBreakpoints() {}

  /**
   * Neither a console view nor a runner layout UI exists, so both getters return null.
   */
  override fun getConsoleView(): ConsoleView? = null
  override fun getUI(): RunnerLayoutUi? = null

  override fun isMixedMode(): Boolean = false
}
