/*
 * Tracks which notebook paths have live sessions on each known Jupyter server by polling that
 * server's session list. Runtime-session, remote-settings and managed-server listeners call
 * createOrTick or removeIfPresent, which keep one SessionPoller per server URI in observedServers.
 * Each poller lazily launches sessionPollerJob on the tracker's job context, driven by a
 * TickerChannel. The job diffs every fetched path list against the poller's concurrent sessions
 * set and publishes started or stopped events on the application message bus. The roots maps link
 * a server URI to its local root file so isRunning can answer for a VirtualFile, and doReset stops
 * all pollers and cancels the shared job.
 */
package com.intellij.jupyter.core.jupyter.execution

import com.intellij.concurrency.ConcurrentCollectionFactory
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.JupyterRemoteServersSettingsListener
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServers
import com.intellij.jupyter.core.jupyter.connections.execution.notebook.JupyterRuntimeService
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.settings.ConfiguredServerJupyterModuleConnectionSettings
import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.notebook.editor.BackedVirtualFile
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.util.messages.Topic
import java.io.IOException
import java.net.URI
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CompletableJob
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.jetbrains.annotations.TestOnly

private val LOG = Logger.getInstance(JupyterRunningNotebookTracker::class.java)

/**
 * Yields null once the application message bus is disposed, so pollers finishing during shutdown
 * skip publishing instead of calling into a dead bus.
 */
private val trackerPublisher: JupyterRunningNotebookTracker.Listener?
    get() = ApplicationManager.getApplication().messageBus.let { if (it.isDisposed) null else it }
        ?.syncPublisher(JupyterRunningNotebookTracker.Listener.TOPIC)

/**
 * Consumes ticks until the channel closes, reporting sessions that appeared or disappeared since the previous tick.
 * All sessions still known are reported as stopped when polling ends.
 */
private suspend fun sessionPollerJob(
  tickerChannel: ReceiveChannel<Unit>,
  connectionParameters: JupyterConnectionParameters,
  activeNotebooks: MutableSet<String>,
) {
  // The finally block runs on channel close, cancellation or any exception, so listeners always
  // get a stop for every path they were told had started.
  try {
    var lastError: Throwable? = null
    for (tick in tickerChannel) {
      // This copy loses each path that is fetched again, so what is left after the loop has
      // vanished. Example: known {a, b}, fetched [b, c]; b is removed from the copy, c is added
      // and started, and a remains and is stopped.
      val oldPaths = activeNotebooks.toMutableSet()
      // A failed fetch counts as an empty list, so every known session is reported stopped on that
      // tick and started again after a later successful fetch.
      val (newPaths, newError) = try {
        JupyterServers.getInstance().getServer(connectionParameters).client
          .listSessionsAsync(HttpSession.Request.Context(false))
          .map { it.path } to null
      }
      catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine ends instead of treating it as a fetch
        // failure.
        throw e
      }
      catch (e: Throwable) {
        emptyList<String>() to e
      }
      if (newError != null) {
        // Errors are compared by their text, so a repeated identical failure is logged once at
        // info and afterwards only at debug until the message changes.
        if (newError.toString() != lastError?.toString()) {
          LOG.info("Failed to fetch sessions from ${connectionParameters.uri}", newError)
          lastError = newError
        }
        else {
          LOG.debug("Failed to fetch session from ${connectionParameters.uri} again: $lastError")
        }
      }
      for (path in newPaths) {
        if (!oldPaths.remove(path)) {
          activeNotebooks.add(path)
          trackerPublisher?.sessionStarted(connectionParameters, path)
        }
      }
      for (path in oldPaths) {
        activeNotebooks.remove(path)
        trackerPublisher?.sessionStopped(connectionParameters, path)
      }
    }
  }
  finally {
    // Iterates over a snapshot because the set is mutated inside the loop.
    for (path in activeNotebooks.toList()) {
      activeNotebooks.remove(path)
      trackerPublisher?.sessionStopped(connectionParameters, path)
    }
  }
}

/** Only unmanaged, user-configured servers have settings that can be offered for removal. */
private val JupyterConnectionParameters.settings: ConfiguredServerJupyterModuleConnectionSettings?
  get() = when (ownership) {
    is JupyterConnectionParameters.Ownership.Managed -> null
    is JupyterConnectionParameters.Ownership.Unmanaged -> ConfiguredServerJupyterModuleConnectionSettings(location.uri, authHandler)
  }

private class SessionPoller(
  coroutineContext: CoroutineContext,
  connectionParameters: JupyterConnectionParameters,
  /**milliseconds*/ delayMillis: () -> Long,
) {
  /**
   * The interval is passed as a function, so the current value of the tracker's setting is read
   * whenever TickerChannel calls it rather than being fixed at construction.
   */
  private val ticker = TickerChannel(coroutineContext, delayMillis)

  /**
   * Started lazily, so a poller built only as a proposal that loses the putIfAbsent race in
   * createOrTick never launches anything.
   */
  private val job: Job = NotebookDisposable.forApp.launch(coroutineContext, CoroutineStart.LAZY) {
    try {
      // sessions is declared below, but this body runs only after job.start(), by which point
      // construction has initialized it.
      sessionPollerJob(ticker.receiveChannel, connectionParameters, sessions)
    }
    catch (e: IOException) {
      // Managed servers have no settings, so the IOException is rethrown for them; for configured
      // servers the user is offered removal of the connection first.
      suggestRemovingConnection(connectionParameters.settings ?: throw e, true)
      LOG.warn("Unexpected exception for ${connectionParameters.settings}", e)
    }
  }

  /**
   * Written by the poller coroutine and read by isRunning on other threads, hence a concurrent
   * set.
   */
  val sessions: MutableSet<String> = ConcurrentCollectionFactory.createConcurrentSet<String>()

  /**
   * job.start() returns true only on the first call, which also starts the ticker; later calls
   * force an immediate tick and block the caller until it is sent. A send after stop throws
   * ClosedSendChannelException, which is ignored.
   */
  fun startOrTick() {
    if (job.start()) ticker.start() else
      try {
        runBlocking { ticker.tickNow() }
      } catch (e: ClosedSendChannelException) { /* Ignored */ }
  }

  /**
   * Cancelling the receive channel ends the for loop in sessionPollerJob, whose finally block
   * reports each remaining session stopped.
   */
  fun stop() {
    ticker.receiveChannel.cancel()
  }
}

/**
 * Tracks Jupyter sessions
 * May be lagged but eventually will have the required information about running sessions: the relative path inside the server root, its URI and the server root file or absence of it.
 * Considers local servers and remote servers as configured in the settings.
 */
@Service
class JupyterRunningNotebookTracker : Disposable {
  companion object {
    /**
     * 30 × 1000 = 30000 ms, i.e. 30 seconds between background polls.
     */
    const val DEFAULT_BACKGROUND_SESSION_UPDATE_INTERVAL_MILLIS = 30L.times(1000L)
    @JvmStatic
    fun getInstance(): JupyterRunningNotebookTracker = service<JupyterRunningNotebookTracker>()
  }

  interface Listener {
    companion object {
      @JvmField
      val TOPIC = Topic<Listener>(Listener::class.java, Topic.BroadcastDirection.TO_CHILDREN)
    }

    fun sessionStarted(connParameters: JupyterConnectionParameters, path: String)

    fun sessionStopped(connParameters: JupyterConnectionParameters, path: String)
  }

  // Session poller per server URI
  private val observedServers = ConcurrentHashMap<URI, SessionPoller>()

  // Server root file per server URI
  private val roots = ConcurrentHashMap<URI, VirtualFile>()

  // Reverse mapping of roots
  private val rootsBackref = ConcurrentHashMap<VirtualFile, URI>()

  /**
   * Volatile because doReset swaps in a new job from another thread, and the coroutineContext
   * getter reads it on every access.
   */
  @Volatile
  private var job: CompletableJob = Job()

  /**
   * Recomputed on each access, so pollers created after a reset attach to the fresh job.
   */
  private val coroutineContext get() = job + Dispatchers.IO + CoroutineName(JupyterRunningNotebookTracker::class.java.simpleName)

  @Volatile
  var backgroundSessionUpdateIntervalMillis: Long = DEFAULT_BACKGROUND_SESSION_UPDATE_INTERVAL_MILLIS

  fun getRoot(uri: URI): VirtualFile? = roots[uri]

  // Walks up the parents until a known server root is found, building the path relative to it
  fun isRunning(file: VirtualFile): Boolean = with(file) {
    // Expects a plain file: rootsBackref holds ancestors of origin files, as stored by
    // sessionCreated.
    assert(file !is BackedVirtualFile)
    var currentPath = name

    // Example: root /srv is mapped to U and the file is /srv/nb/a.ipynb; nb is not a root, so the
    // path becomes nb/a.ipynb, then /srv matches and isRunning(U, "nb/a.ipynb") is returned.
    for (parentFile in generateSequence(parent) { it.parent }) {
      val uri = rootsBackref[parentFile]
      if (uri != null) {
        return isRunning(uri, currentPath)
      }
      currentPath = "${parentFile.name}/${currentPath}"
    }

    // Reached when no ancestor is a known server root.
    return false
  }

  fun isRunning(uri: URI, path: String): Boolean {
    // False both when the URI has no poller and when the path was absent from the last completed
    // poll.
    return observedServers[uri]?.sessions?.contains(path) == true
  }

  private class RuntimeServiceListener(project: Project) : JupyterRuntimeService.Listener {
    override fun sessionCreated(session: JupyterNotebookSession) {
      val tracker = getInstance()
      val connectionParameters = session.connectionParameters
      val uri = connectionParameters.location.uri
      assert(!session.pathFromRoot.contains('\\')) { session.pathFromRoot }

      // Climbs one parent per slash plus one for the file itself. Example: pathFromRoot
      // "dir/a.ipynb" has one slash, so two entries (the file and dir) are dropped, leaving the
      // root. Yields null if the session has no file or the parent chain is shorter.
      val root = generateSequence(session.virtualFile?.originFile) { it.parent }.drop(session.pathFromRoot.count { it == '/' }
                                                                                     + 1).firstOrNull()

      if (root != null) {
        // The most recent session's root wins for a URI; entries are only cleared by doReset.
        tracker.roots[uri] = root
        tracker.rootsBackref[root] = uri
      }

      tracker.createOrTick(connectionParameters)
    }

    override fun sessionDeleted(session: JupyterNotebookSession) {
      val uri = session.connectionParameters.location.uri

      // Forces an immediate poll so the deleted session drops out without waiting a full interval;
      // nothing happens for an unobserved server.
      getInstance().observedServers[uri]?.startOrTick()
    }
  }

  private class RemoteServersSettingsListener(project: Project) : JupyterRemoteServersSettingsListener {
    override fun changed(oldSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>,
                         newSettings: Map<String, ConfiguredServerJupyterModuleConnectionSettings>) {
      with(getInstance()) {
        // Only keys are compared, so a key kept with a changed value neither stops nor restarts
        // its poller.
        for ((key, value) in oldSettings) {
          if (!newSettings.containsKey(key)) {
            removeIfPresent(value.uri)
          }
        }

        for ((key, value) in newSettings) {
          if (!oldSettings.containsKey(key)) {
            createOrTick(JupyterConnectionParameters(JupyterConnectionParameters.Location.Direct(value.uri),
                                                     authHandler = value.authHandler,
                                                     preferredClients = null))
          }
        }
      }
    }
  }

  private class ManagedServerListener : JupyterServerExecution.Listener {
    override fun managedServerStarted(jupyterServerExecution: JupyterServerExecution,
                                      connectionParameters: JupyterConnectionParameters) {
      // Remembered because the stop callback receives only the execution and needs this to find
      // the URI.
      executionToConnectionParameters[jupyterServerExecution] = connectionParameters
      getInstance().createOrTick(connectionParameters)
    }

    override fun managedServerStopped(jupyterServerExecution: JupyterServerExecution) {
      executionToConnectionParameters[jupyterServerExecution]?.uri?.let { getInstance().removeIfPresent(it) }
    }

    private val executionToConnectionParameters =
      ConcurrentHashMap<JupyterServerExecution, JupyterConnectionParameters>()
  }

  override fun dispose() {
    // On dispose the job is cancelled without a replacement, so no poller can run afterwards.
    doReset(isDisposeCall = true)
  }

  @TestOnly
  fun reset() {
    doReset(isDisposeCall = false)
  }

  @TestOnly
  fun disable(testDisposable: Disposable) {
    Disposer.register(testDisposable, Disposable { reset() })
    // Cancels running pollers, and pollers created later start under a cancelled parent and never
    // run; reset on test disposal restores a fresh job.
    job.cancel("Disabled in test")
  }

  fun refresh() {
    for (sessionPoller in observedServers.values) {
      sessionPoller.startOrTick()
    }
  }

  private fun doReset(isDisposeCall: Boolean) {
    // Iterates a copy of the keys because removeIfPresent mutates the map.
    for (key in observedServers.keys.toList()) {
      removeIfPresent(key)
    }

    roots.clear()
    rootsBackref.clear()

    // The new job is installed before the old one is cancelled, so a concurrent createOrTick picks
    // up a live context.
    val prevJob = job
    if (!isDisposeCall) {
      job = Job()
    }
    prevJob.cancel()
  }

  private fun createOrTick(connectionParameters: JupyterConnectionParameters) {
    val proposal = SessionPoller(coroutineContext, connectionParameters) { backgroundSessionUpdateIntervalMillis }

    // putIfAbsent returns the already-registered poller or null, so exactly one poller per URI is
    // kept and ticked even under concurrent calls.
    val sessionPoller = observedServers.putIfAbsent(connectionParameters.uri, proposal) ?: proposal

    sessionPoller.startOrTick()
  }

  private fun removeIfPresent(uri: URI) {
    // Stops the poller only if one was registered for the URI.
    observedServers.remove(uri)?.stop()
  }
}
