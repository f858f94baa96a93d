/*
 * Keeps, per project, one immutable snapshot that pairs directories with server URIs and server
 * executions with directories, held in an atomic reference. Callers read the directory-to-URI map
 * through getServersByDirectory, and subscribers to TOPIC receive the directory sets before and
 * after a change.
 */
package com.intellij.jupyter.core.jupyter.connections.managed

import com.intellij.jupyter.core.jupyter.server.common.JupyterServerExecution
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.util.SmartFMap
import com.intellij.util.messages.Topic
import java.net.URI
import java.nio.file.Path
import java.util.concurrent.atomic.AtomicReference
import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Maps directories and jupyter servers
 */
@Service(Service.Level.PROJECT)
class JupyterRunningServersDirectoryMapper private constructor() {
  companion object {
    @JvmStatic
    fun instance(project: Project) = project.service<JupyterRunningServersDirectoryMapper>()

    @JvmField
    val TOPIC = Topic.create(Listener::class.java.name, Listener::class.java)
  }

  private data class State(
    val locationByDirectory: SmartFMap<Path, URI>,
    val directoryByExecution: SmartFMap<JupyterServerExecution, Path>
  )

  /**
   * Both maps start empty, so getServersByDirectory returns an empty map until the state is
   * replaced.
   */
  private val state = AtomicReference(State(SmartFMap.emptyMap(), SmartFMap.emptyMap()))

  fun getServersByDirectory(): Map<Path, URI> {
    /**
     * Hands out the map from the current snapshot as it is, without copying it.
     */
    return state.get().locationByDirectory
  }

  interface Listener {
    fun connectionParametersByDirectoryChanged(old: Set<Path>, updated: Set<Path>)
  }
}
