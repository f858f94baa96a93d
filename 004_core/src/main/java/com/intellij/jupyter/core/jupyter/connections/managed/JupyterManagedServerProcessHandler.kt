/*
 * Starts a Jupyter server as a process, reads its stderr to learn the server URL, token and served
 * directory, and then waits until that URL can be reached. startAndWaitForServer adds the stderr
 * listener, starts an IO coroutine that blocks on a latch, and only then calls startNotify so
 * output reading begins. The listener fills the volatile location, token and serverPath fields and
 * releases the latch once a connection line is parsed; on termination it clears them and calls the
 * termination callback. The remaining overrides pick how the process is destroyed or detached
 * depending on the OS.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.execution.process.KillableColoredProcessHandler
import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.process.ProcessOutputTypes
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.TargetedCommandLine
import com.intellij.notebooks.jupyter.core.jupyter.preview.dropLastPathSegment
import com.intellij.notebooks.jupyter.core.jupyter.preview.pathSegments
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.util.Key
import com.intellij.openapi.util.SystemInfo
import com.intellij.util.io.BaseOutputReader
import com.intellij.util.io.URLUtil
import java.io.IOException
import java.net.URI
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import java.util.regex.Pattern
import kotlin.time.Duration.Companion.seconds
import kotlin.time.TimeSource
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext
import org.apache.http.client.utils.URIBuilder

class JupyterManagedServerProcessHandler(
  val scope: CoroutineScope,
  process: Process,
  val targetEnvironment: TargetEnvironment,
  targetCommandLine: TargetedCommandLine,
  private val onServerTerminated: () -> Unit = {},
) : KillableColoredProcessHandler(process, targetCommandLine.getCommandPresentation(targetEnvironment)) {

  init {
    // Registered at construction, before the listener that startAndWaitForServer adds.
    addProcessListener(JupyterManagedServerProcessHandlerClosure2())
  }

  // Taken from the first stderr line that matches the connection pattern, possibly with host and
  // port swapped for a local port binding; reset to null when the process terminates.
  @Volatile
  var location: URI? = null
    private set

  // Stays null when the log line has no token or shows it as "...".
  @Volatile
  var token: String? = null
    private set

  // Only the first "Serving notebooks from local directory:" match is kept.
  @Volatile
  var serverPath: String? = null
    private set

  private val STDERR_DATA_MAX_CAPACITY = 8 * 1024

  private val stderrData = StringBuilder()

  // Counted down once, when location is first set; initJupyterServer waits on it.
  private val serverInitLatch = CountDownLatch(1)

  fun collectErrorData(): String = stderrData.toString()

  override fun startNotify() {
    super.startNotify()
  }

  private var isDestroyedOnTerminate = true

  // The listener must be added before startNotify so early output is seen. location!! cannot fail
  // at that point because initJupyterServer throws when location is null.
  suspend fun startAndWaitForServer() {
    addProcessListener(JupyterProcessListener())
    val serverWaitFuture = scope.async(Dispatchers.IO) {
      initJupyterServer()
      waitUntilServerReachable(location!!)
    }

    startNotify()

    serverWaitFuture.await()
  }

  // Waits in 500 ms slices so it can notice the process ending before any connection line appears,
  // which raises InterruptedException. If the latch was released but serverPath was never found,
  // or location was cleared by termination, a JupyterProcessException with the exit code and
  // collected stderr is thrown.
  private fun initJupyterServer() {
    ApplicationManager.getApplication().assertIsNonDispatchThread()

    while (!serverInitLatch.await(500L, TimeUnit.MILLISECONDS)) {
      if (isProcessTerminating || isProcessTerminated) {
        throw InterruptedException()
      }
    }

    location ?: throw JupyterProcessException(exitCode, stderrData.toString())
    serverPath ?: throw JupyterProcessException(exitCode, stderrData.toString())
  }

  override fun doDestroyProcess() {
    log.debug { "Destroying Jupyter process" }

    // The graceful path is tried only if all three checks pass. On Unix destroyProcessGracefully
    // returns false, so Unix always falls through to a tree kill or a plain destroy.
    val destroyedGracefully = shouldKillProcessSoftly() && canDestroyProcessGracefully() && destroyProcessGracefully()
    if (destroyedGracefully) {
      log.debug { "Destroyed gracefully" }
    }
    else if (shouldDestroyProcessRecursively() && processCanBeKilledByOS(process)) {
      log.debug { "Start kill process tree" }
      killProcessTree(process)
      log.debug { "Finish kill process tree" }
    }
    else {
      log.debug { "Start process destroy" }
      process.destroy()
      log.debug { "Finish process destroy" }
    }
  }

  private inner class JupyterProcessListener : ProcessListener {
    private val log = logger<JupyterProcessListener>()

    override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
      // Only stderr is parsed; stdout text is ignored here.
      if (outputType != ProcessOutputTypes.STDERR) return
      val text = event.text
      stderrData.append(text, STDERR_DATA_MAX_CAPACITY)
      // The directory line is looked for in every stderr chunk until found, even after location is
      // known.
      if (serverPath == null) {
        val res = SERVER_PATH_PATTERN.find(text)
        if (res != null) {
          serverPath = res.groupValues[1]
        }
      }
      // Once location is set, later connection lines are skipped, so the latch is counted down
      // only once.
      if (location != null) {
        return
      }
      val res = findConnectionPattern(text) ?: return
      val url = prepareUrl(res)
      location = getPortForwardedUrl(url) ?: url
      token = res.token
      serverInitLatch.countDown()
    }

    private fun getPortForwardedUrl(targetUrl: URI): URI? {
      try {
        // Returns null when no binding's target port equals the URL's port. Any exception is
        // logged and also gives null, so the caller keeps the target URL.
        val binding = targetEnvironment.targetPortBindings.entries.find { it.key.target == targetUrl.port }?.value ?: return null

        return URIBuilder(targetUrl)
          .setHost(binding.localEndpoint.host)
          .setPort(binding.localEndpoint.port)
          .build()
      }
      catch (t: Throwable) {
        log.warn("Failed to get local port bindings", t)
      }
      return null
    }

    private fun prepareUrl(res: JupyterManagedServerProcessHandler.ConnectionPatternMatchResult): URI {
      val url = URIBuilder()
        .setScheme(res.protocol)
        .setHost(res.host)
        .setPort(res.port)
        .setPath(res.path)
        .build()

      val pathSegmentToCheck = setOf("lab", "tree")

      // A trailing "lab" or "tree" segment is removed with dropLastPathSegment; any other path is
      // kept unchanged.
      return if (url.pathSegments.last() in pathSegmentToCheck) {
        url.dropLastPathSegment()
      }
      else {
        url
      }
    }

    override fun processWillTerminate(event: ProcessEvent, willBeDestroyed: Boolean) {
      log.debug("Process will be ${ if (willBeDestroyed) "destroyed" else "terminated" }")
      isDestroyedOnTerminate = willBeDestroyed
    }

    /**
     * The callback runs before the cached values are cleared.
     */
    override fun processTerminated(event: ProcessEvent) {
      log.debug("Process terminated with exit code ${event.exitCode}")
      // Notify about server termination
      onServerTerminated.invoke()

      // Clear cached values
      location = null
      token = null
      serverPath = null
    }
  }

  override fun detachProcessImpl() {
    log.debug("Detach process")

    // On non-Unix systems, this only closes stdin, detaches the waiter and notifies listeners, via
    // executeTask. The !! throws if executeTask returns null.
    if (SystemInfo.isUnix) {
      super.detachProcessImpl()
    }
    else {
      val runnable = Runnable {
        closeStreams()
        myWaitFor.detach()
        notifyProcessDetached()
      }
      executeTask(runnable)!!
    }

    log.debug("Process is detached")
  }

  private fun closeStreams() {
    // An IOException is expected if the process has already ended, so it is logged only while the
    // process is still alive.
    try {
      myProcess.outputStream.close()
    }
    catch (e: IOException) {
      // it is possible if the process is terminated
      if (myProcess.isAlive) {
        log.warn("Cannot close stdin of '${commandLineForLog}'", e)
      }
    }
  }

  override fun destroyProcessGracefully(): Boolean {
    return if (SystemInfo.isUnix)
      false
    else
      super.destroyProcessGracefully()
  }

  override fun readerOptions(): BaseOutputReader.Options {
    return BaseOutputReader.Options.forMostlySilentProcess()
  }

  data class ConnectionPatternMatchResult(
    val protocol: String,
    val host: String?,
    val port: Int,
    val token: String?,
    val path: String?,
  )

  companion object {
    // Matching Jupyter Server log output connection string
    // (?<protocol>\w+) - protocol
    // (?<host>[-.a-zA-Z0-9]+) - host
    // (\([-.a-zA-Z0-9]+ or (?<localhost>[-.a-zA-Z0-9]+)\)) - alternative host in parentheses, the one after "or" is used
    // (?<port>\d*) - port
    // (/(?<path>([a-zA-Z0-9.\-_~!$&'()*+,;=:@%/])*)(\?token=((?<token>\w+)|\.\.\.))?)? - optional path with optional token
    private val NOTEBOOK_CONNECTION_PATTERN = Pattern.compile(
      "(?<protocol>\\w+)://((?<host>[-.a-zA-Z0-9]+)|(\\([-.a-zA-Z0-9]+ or (?<localhost>[-.a-zA-Z0-9]+)\\))):" +
      "(?<port>\\d*)(/(?<path>([a-zA-Z0-9.\\-_~!$&'()*+,;=:@%/])*)(\\?token=((?<token>\\w+)|\\.\\.\\.))?)?\$")

    // for local notebook server
    val SERVER_PATH_PATTERN = Regex("Serving notebooks from local directory: (.*)$")

    fun findConnectionPattern(input: CharSequence): ConnectionPatternMatchResult? {
      if (!URLUtil.canContainUrl(input.toString())) {
        return null
      }

      val matcher = NOTEBOOK_CONNECTION_PATTERN.matcher(input)
      if (matcher.find()) {
        val protocol = matcher.group("protocol") ?: return null
        val host = matcher.group("host") ?: matcher.group("localhost") ?: return null
        val portText = matcher.group("port")
        val port = portText?.toIntOrNull() ?: -1
        val token = matcher.group("token")
        val path = runCatching { matcher.group("path") }.getOrNull()?.removeSuffix("/")
        return ConnectionPatternMatchResult(protocol, host, port, token, path)
      }

      return null
    }
  }

  private suspend fun waitUntilServerReachable(uri: URI) {
    val maxExpectedStartupTime = 5.seconds

    // The deadline is set 5 seconds from now on a monotonic clock. It is passed, together with a
    // fail counter starting at 0, to the coroutine block that runs on IO.
    val serverBecomeReachableAt = TimeSource.Monotonic.markNow() + maxExpectedStartupTime
    val fails = AtomicReference<Int?>(0)

    withContext(Dispatchers.IO, JupyterManagedServerProcessHandlerWaitUntilServerReachableClosure2(serverBecomeReachableAt, uri, fails))
  }

  private val log = Logger.getInstance(JupyterManagedServerProcessHandler::class.java)
}
