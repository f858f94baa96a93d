/*
 * Drives a Debug Adapter Protocol session on a remote Jupyter kernel for one notebook cell, and
 * turns the kernel's replies into the Python debugger's thread, frame and value objects.
 * initialRun runs a fixed setup sequence on the IO dispatcher: check the kernel spec, initialize,
 * attach, dump the cell to learn its remote path, enable debugpy on the kernel thread, send
 * breakpoints, finish configuration, submit the cell and wait for the first stop. Resume and the
 * stepping calls send their requests and pass the resulting stop message to handleStopEvent, which
 * builds frames and reports the suspension. A shared counter numbers every request, and the dumped
 * path and the configuration flag gate later breakpoint syncing.
 */
package com.intellij.jupyter.py.debugger.remote

import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.extensions.JupyterPsiCellExt
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionQueueStore
import com.intellij.jupyter.core.jupyter.connections.execution.JupyterExecutionTask
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.message.JupyterMessage
import com.intellij.jupyter.core.jupyter.connections.settings.config.JupyterServerConfig
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellRequest
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellRequestArguments
import com.intellij.jupyter.py.debugger.remote.dap.DumpCellResponse
import com.intellij.jupyter.py.debugger.remote.dap.EvaluateResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.Scope
import com.intellij.jupyter.py.debugger.remote.dap.ScopesResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.StackFrame
import com.intellij.jupyter.py.debugger.remote.dap.StackTraceResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.StepInTargetsResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadEventImpl
import com.intellij.jupyter.py.debugger.remote.dap.ThreadResponseImpl
import com.intellij.jupyter.py.debugger.remote.dap.Variable
import com.intellij.jupyter.py.debugger.remote.dap.VariablesResponseImpl
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.ui.MessageType
import com.intellij.xdebugger.breakpoints.XLineBreakpoint
import com.intellij.xdebugger.frame.XValueChildrenList
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.PyLocalPositionConverter
import com.jetbrains.python.debugger.PyStackFrameInfo
import com.jetbrains.python.debugger.PyThreadInfo
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import java.util.Collections
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.CoroutineContext

class JupyterRemoteDebuggerAdapter(
  internal val debugProcess: JupyterCellDebugProcess,
  private val notebookSessionSupplier: CompletableFuture<JupyterNotebookSession>
) : CoroutineScope {
  /**
   * Adds a SupervisorJob to the project-level notebook context, so a failing request coroutine
   * does not cancel its sibling coroutines; cancel() on this scope cancels all of them.
   */
  override val coroutineContext: CoroutineContext =
    NotebookDisposable.forProject(debugProcess.session.project).coroutineContext + SupervisorJob()

  /**
   * Starts at 1, and getAndIncrement is atomic, so each read of seq yields a distinct sequence
   * number even when coroutines send requests at the same time.
   */
  private val seqCounter = AtomicInteger(1)
  internal val seq
    get() = seqCounter.getAndIncrement()

  /**
   * Resolved on first use by blocking on the supplier future; the assertion forbids that first
   * access on the UI dispatch thread, where get() could wait for the session.
   */
  internal val notebookSession: JupyterNotebookSession by lazy {
    ApplicationManager.getApplication().assertIsNonDispatchThread()
    notebookSessionSupplier.get()
  }

  /**
   * The keys are the line numbers sent to the kernel as breakpoint lines for the dumped cell path.
   */
  internal val registeredBreakpoints = ConcurrentHashMap<Int, XLineBreakpoint<*>>()
  /**
   * Set by dumpCell and read by both breakpoint sends; initialRun runs dumpCell before either, and
   * synchronizeBreakpoints waits for configuration, so the path is set whenever it is read.
   */
  private lateinit var dumpedCellRemotePath: String
  /**
   * Volatile so that the value written on the IO coroutine is seen by threads that call
   * synchronizeBreakpoints.
   */
  @Volatile private var isConfigurationDone = false

  /**
   * Debug-purpose task options: output is cleaned before the run and kept, the run is not silent,
   * and no notice is given on submission.
   */
  internal val cellExecutionOptions by lazy {
    JupyterExecutionTask.Options(JupyterExecutionTask.Purpose.DEBUG,
                                 debugProcess.cellPointer,
                                 shouldNotifyWhenSubmitted = false,
                                 ignoreOutput = false,
                                 cleanOutput = true,
                                 silent = false)
  }

  /**
   * Goes through notebookSession, so a first access here can block just as that property does.
   */
  internal val serverConfigs: JupyterServerConfig? get() = notebookSession.connectionParameters.config

  /**
   * The steps must keep this order in one coroutine: setBreakpoints needs the path that dumpCell
   * stores, and the cell is executed only after configuration is done.
   */
  fun initialRun() {
    launch(Dispatchers.IO) {
      JupyterRemoteDebugLog.LOG.debug("Checking if the kernel supports debugging...")
      ensureRemoteKernelSupportsDebugging()
      JupyterRemoteDebugLog.LOG.debug { "Initializing a debug adapter..." }
      initialize()
      JupyterRemoteDebugLog.LOG.debug { "Attaching to the debug adapter..." }
      attach()
      JupyterRemoteDebugLog.LOG.debug { "Dumping the cell..." }
      dumpCell(debugProcess.cellCode)
      JupyterRemoteDebugLog.LOG.debug { "Initializing a thread debugging..." }
      executeDebugThisThread()
      JupyterRemoteDebugLog.LOG.debug { "Sending breakpoints..." }
      setBreakpoints(dumpedCellRemotePath, Collections.list(registeredBreakpoints.keys()))
      JupyterRemoteDebugLog.LOG.debug { "Sending the 'configuration done' request..." }
      configurationDone()
      JupyterRemoteDebugLog.LOG.debug { "Executing the cell..." }
      // executeCell only launches the submission and returns at once, so the wait for suspension
      // starts right after it.
      executeCell()
      JupyterRemoteDebugLog.LOG.debug { "Starting waiting for the suspension..." }
      waitForThreadSuspend()
    }
  }

  private fun ensureRemoteKernelSupportsDebugging() {
    val metadata = notebookSession.kernelSpec.metadata
    // Missing metadata, a missing "debugger" key, or a value that is not boolean true all count as
    // no debugging support; Jackson's booleanValue gives false for non-boolean nodes.
    if (metadata == null || !metadata.has("debugger") || !metadata["debugger"].booleanValue()) {
      val errorMessage = JupyterBundle.message("Jupyter.debugger.remote.warning")
      debugProcess.session.reportMessage(errorMessage, MessageType.ERROR)
      debugProcess.session.stop()
      // Cancels this whole scope, which includes the coroutine running initialRun.
      cancel("Remote kernel doesn't support debugging.")
    }
  }

  private suspend fun initialize() {
    notebookSession.initializeRequest(seq, CLIENT_ID, CLIENT_NAME, ADAPTER_ID)
  }

  private suspend fun attach() {
    notebookSession.attach(seq)
  }

  /**
   * Converts the DAP dumpCell request into a JSON tree, sends it through the internal client with
   * the session id, and keeps the reply's sourcePath, the remote file that breakpoints are set
   * against.
   */
  private suspend fun dumpCell(cellCode: String) {
    val request = DumpCellRequest(seq, DumpCellRequestArguments(cellCode))
    val requestAsObjectNode = jackson.convertValue(request, ObjectNode::class.java)
    val client = notebookSession.internalClient
    val sessionId = notebookSession.sessionId.id
    val response = client.dumpCell(requestAsObjectNode, sessionId)
    dumpedCellRemotePath = jackson.convertValue(response.messageContent, DumpCellResponse::class.java).body.sourcePath
  }

  /**
   * Runs a silent snippet on the kernel that calls debugpy.debug_this_thread, so debugpy also
   * traces the thread that will execute the cell.
   */
  private fun executeDebugThisThread() {
    notebookSession.internalClient.execute("import debugpy\n" +
                                           "debugpy.debug_this_thread()", notebookSession.sessionId,
                                           listOf(), silent = true)
  }

  /**
   * Before configurationDone, calls return at once, and the breakpoints that initialRun sends are
   * the only ones sent during setup.
   */
  fun synchronizeBreakpoints() {
    if (!isConfigurationDone) {
      return
    }

    // With no keys an empty list is sent, which clears the kernel's breakpoints in the cell.
    // runBlocking blocks the caller until the remote kernel answers.
    runBlocking(Dispatchers.IO) {
      setBreakpoints(dumpedCellRemotePath, Collections.list(registeredBreakpoints.keys()))
    }
  }

  /**
   * Sends the whole list of lines for the path in one request; under DAP this replaces the
   * breakpoints the adapter held for that source.
   */
  private suspend fun setBreakpoints(path: String, lines: Collection<Int>) {
    notebookSession.setBreakpoints(seq, path, lines)
  }

  private suspend fun configurationDone() {
    notebookSession.configurationDone(seq)
    // Set only after the request returns, which allows synchronizeBreakpoints to send updates from
    // then on.
    isConfigurationDone = true
  }

  /**
   * Builds a debug-purpose task for the cell's code and submits it to the notebook's execution
   * queue, inside a coroutine so the caller does not wait; the error handler and callback each
   * wrap this adapter.
   */
  private fun executeCell() {
    this.launch {
      val project = debugProcess.session.project
      val notebookFile = with(JupyterPsiCellExt) { debugProcess.cell.getJupyterBackedVirtualFileOrThrow() }
      val jupyterFileExecutionQueue = JupyterExecutionQueueStore.getQueue(project, notebookFile)
      val task = JupyterExecutionTask(source = debugProcess.cellCode,
                                      options = cellExecutionOptions,
                                      onError = JupyterRemoteDebuggerAdapterExecuteCellClosure1x1(this@JupyterRemoteDebuggerAdapter),
                                      callbacks = listOf(JupyterRemoteDebuggerAdapterExecuteCellClosure1x2(this@JupyterRemoteDebuggerAdapter)),
                                      notebookVirtualFile = notebookFile,
                                      project = project)
      jupyterFileExecutionQueue.submitTask(task)
    }
  }

  /**
   * The reply to the threads request is passed to handleStopEvent as the stop event.
   */
  private suspend fun waitForThreadSuspend() {
    val response = notebookSession.threads(seq)
    handleStopEvent(response)
  }

  fun resume(threadId: Int) {
    launch(Dispatchers.IO) {
      val response = notebookSession.continueAndWaitForStop(seq, threadId)
      handleStopEvent(response)
    }
  }

  fun stepOver(threadId: Int) {
    launch(Dispatchers.IO) {
      val response = notebookSession.next(seq, threadId)
      handleStopEvent(response)
    }
  }

  /**
   * Asks for the step-in targets of the frame and steps into the first one; if the list is empty,
   * the step-in request is sent with a null target id.
   */
  fun stepInto(threadId: Int, frameId: Int) {
    this.launch(Dispatchers.IO) {
      val stepInTargetsRequest = notebookSession.stepInTargets(seq, frameId)
      val stepInTargets = jackson.convertValue(stepInTargetsRequest.messageContent, StepInTargetsResponseImpl::class.java)
      val firstTarget = stepInTargets.body.targets.firstOrNull()

      val stepInResponse = notebookSession.stepIn(seq, threadId, firstTarget?.id)
      handleStopEvent(stepInResponse)
    }
  }

  internal suspend fun handleStopEvent(stopEvent: JupyterMessage) {
    val threadStoppedEventResponse = jackson.convertValue(stopEvent.messageContent, ThreadEventImpl::class.java)
    val threadId = threadStoppedEventResponse.body.threadId
    val aliveThreads = notebookSession.threadsAlive(seq)
    val threadsList = jackson.convertValue(aliveThreads.messageContent, ThreadResponseImpl::class.java).body.threads
    val threadName = threadsList.firstOrNull { it.id == threadId }?.name
    val stacktraceResponse = notebookSession.stackTrace(seq, threadId)
    val stacktrace = jackson.convertValue(stacktraceResponse.messageContent, StackTraceResponseImpl::class.java)
    val framesForThread = stacktrace.body.stackFrames.map { remoteFrame ->
      val frameInfo = PyStackFrameInfo(
        threadId.toString(),
        remoteFrame.id.toString(),
        remoteFrame.name,
        PyLocalPositionConverter().convertPythonToFrame(debugProcess.cellVirtualFile!!.path, debugProcess.cellPosition!!.start.line + remoteFrame.line + 1)
      )
      frameInfo
    }
    // An empty stack ends the debug session instead of reporting a suspension. valueOf throws
    // IllegalArgumentException if the upper-cased reason has no StopReason constant.
    if (framesForThread.isNotEmpty()) {
      debugProcess.threadSuspended(PyThreadInfo(threadId.toString(), threadName, framesForThread, StopReason.valueOf(threadStoppedEventResponse.body.reason.uppercase()).ordinal, ""), true)
    } else {
      debugProcess.session.stop()
    }
  }

  /**
   * Sends the disconnect request on a background coroutine, so the caller does not wait for the
   * kernel.
   */
  fun handleStop() {
    launch(Dispatchers.IO) {
      JupyterRemoteDebugLog.LOG.debug("Disconnecting from remote debug session...")
      notebookSession.disconnect(seq)
      JupyterRemoteDebugLog.LOG.debug("Successfully disconnected from remote debug session.")
    }
  }

  /**
   * Blocks the caller for one threadsAlive request, then for one stackTrace request per thread,
   * and reports every thread with stop reason 0.
   */
  fun getThreads(): Collection<PyThreadInfo> {
    val aliveThreadsRequest = runBlocking(Dispatchers.IO) { notebookSession.threadsAlive(seq) }
    val stoppedThreadData = mutableListOf<Pair<Int, String>>()

    val aliveThreads = jackson.convertValue(aliveThreadsRequest.messageContent, ThreadResponseImpl::class.java)
    val threads = aliveThreads.body.threads
    threads.forEach {
      stoppedThreadData += it.id to it.name
    }

    // Filled in the same order as stoppedThreadData, so index i of both lists refers to the same
    // thread.
    val stackTraces = mutableListOf<List<StackFrame>>()
    stoppedThreadData.forEach { (id, _) ->
      val stacktraceRequest = runBlocking(Dispatchers.IO) { notebookSession.stackTrace(seq, id) }
      val stackTrace = jackson.convertValue(stacktraceRequest.messageContent, StackTraceResponseImpl::class.java)
      stackTraces += stackTrace.body.stackFrames
    }

    val pyThreadsInfo = mutableListOf<PyThreadInfo>()
    // Frame lines get the same offset as in handleStopEvent: cell start line plus remote line plus
    // one.
    stackTraces.forEachIndexed { index, frames ->
      val (id, name) = stoppedThreadData[index]
      val frameInfo = mutableListOf<PyStackFrameInfo>()
      for (frame in frames) {
        val stackFrameInfo = PyStackFrameInfo(
          id.toString(),
          frame.id.toString(),
          frame.name,
          PyLocalPositionConverter().convertPythonToFrame(debugProcess.cellVirtualFile!!.path, debugProcess.cellPosition!!.start.line + frame.line + 1)
        )
        frameInfo.add(stackFrameInfo)
      }
      pyThreadsInfo += PyThreadInfo(id.toString(), name, frameInfo, 0, "")
    }

    return pyThreadsInfo
  }

  /**
   * Blocks on a scopes request for the frame and adds each scope as a top-level group that wraps
   * this adapter.
   */
  fun loadFrame(frameId: Int): XValueChildrenList {
    val scopes = runBlocking { getScopes(frameId) }
    return XValueChildrenList().apply {
      for (scope in scopes) {
        addTopGroup(JupyterRemoteDebuggerAdapterLoadFrameGroupNodeClosure(scope, this@JupyterRemoteDebuggerAdapter, scope.name))
      }
    }
  }

  private suspend fun getScopes(frameId: Int): List<Scope> {
    val scopesResponse = notebookSession.scopes(seq, frameId)
    val scopes = jackson.convertValue(scopesResponse.messageContent, ScopesResponseImpl::class.java)
    return scopes.body.scopes
  }

  /**
   * Returns null for values not created by this adapter. Child variables are fetched by the
   * value's variableReference, and each child stores that reference as its parent, which
   * setVariable later sends.
   */
  fun loadVariable(`var`: PyDebugValue): XValueChildrenList? {
    if (`var` !is JupyterRemotePyDebugValue) return null

    val variables = runBlocking { getVariables(`var`.variableReference) }
    return XValueChildrenList().apply {
      for (scopeVariable in variables) {
        add(JupyterRemotePyDebugValue(scopeVariable, `var`.variableReference, debugProcess))
      }
    }
  }

  internal suspend fun getVariables(variablesReference: Int): List<Variable> {
    val message = notebookSession.variables(seq, variablesReference)
    val response = jackson.convertValue(message.messageContent, VariablesResponseImpl::class.java)
    return response.body.variables
  }

  /**
   * Blocks for the evaluate reply. The result has its surrounding single quotes trimmed, so 'abc'
   * becomes abc and '' becomes empty, then "None". A variablesReference above zero marks the value
   * as having children.
   */
  fun evaluate(expression: String, frameId: Int): PyDebugValue {
    val evaluated = runBlocking(Dispatchers.IO) {
      notebookSession.evaluate(seq, frameId, expression)
    }
    val evaluateAsObjectNode = jackson.convertValue(evaluated.messageContent, EvaluateResponseImpl::class.java)
    return PyDebugValue("", evaluateAsObjectNode.body.type, null,
                        evaluateAsObjectNode.body.result.trim('\'').ifEmpty { "None" },
                        evaluateAsObjectNode.body.variablesReference > 0,
                        null, false, false, false, null, debugProcess)
  }

  /**
   * Sends the request without waiting; the new value is set under the variable's name inside its
   * parent's variablesReference.
   */
  fun setVariable(variable: JupyterRemotePyDebugValue, expression: String) {
    launch(Dispatchers.IO) {
      notebookSession.setVariable(seq, variable.parentReference, variable.name, expression)
    }
  }

  /**
   * Sent in the initialize request as the client id, client name and adapter id.
   */
  companion object {
    private const val CLIENT_ID: String = "dataspell"
    private const val CLIENT_NAME: String = "DataSpell"
    private const val ADAPTER_ID: String = "DataSpell"
  }
}
