/*
 * Starts an IPython kernel as a separate Python process for Python notebooks and wraps it in a
 * handler the IDE connects to. startProcess picks the notebook's SDK and allocates random ZMQ
 * ports. It writes those ports to a temporary connection file and launches ipykernel_launcher with
 * that file. It then remaps the ports to local bindings and attaches tool window, notification and
 * SDK listeners before returning the handler.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.getLocalPort
import com.intellij.execution.target.value.constant
import com.intellij.execution.target.value.targetPath
import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import com.intellij.jupyter.execution.kernel.KernelJupyterParamsFactory
import com.intellij.jupyter.execution.kernel.KernelRunnableFactory
import com.intellij.jupyter.execution.kernel.KernelRunnableHandler
import com.intellij.jupyter.execution.kernel.SeparateProcessKernelRunnableHandler
import com.intellij.jupyter.execution.process.KernelPortsProvider
import com.intellij.jupyter.py.connections.ipykernel.listeners.IPyKernelNotificationListener
import com.intellij.jupyter.py.connections.ipykernel.listeners.IPyKernelToolwindowListener
import com.intellij.jupyter.py.connections.managed.server.getWslIpAddress
import com.intellij.jupyter.py.helper.isPyNotebook
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PySdkListener
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import com.jetbrains.python.sdk.pythonSdk
import com.jetbrains.python.statistics.getExecutionType
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.serialization.json.Json
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.createRandomZmqKernelPorts

class IPyKernelRunnableFactory : KernelRunnableFactory {


  /**
   * Returns null for files that are not Python notebooks, and throws IllegalStateException when no
   * SDK can be found.
   */
  override suspend fun startProcess(startupOptions: KernelStartupOptions): KernelRunnableHandler? {

    if (!isPyNotebook(startupOptions.notebookVirtualFile)) return null
    System.nanoTime()
    val module = ModuleUtil.findModuleForFile(startupOptions.notebookVirtualFile.file, startupOptions.project)
    val sdk = checkNotNull(getSdk(startupOptions)) { "Cannot find sdk for ${startupOptions.notebookPath}" }
    val sdkExecutionType = sdk.getExecutionType()
    // Docker and WSL interpreters reach the IDE from outside the host loopback, so there the
    // kernel binds to all interfaces instead of 127.0.0.1.
    val shouldStartOnZero = sdkExecutionType.isDocker || sdkExecutionType.isWsl

    val targetServerIp = if (shouldStartOnZero) ALL_HOST_INTERFACES_IP else LOCALHOST
    // A provider that returns another KernelPorts type makes this cast throw ClassCastException.
    val kernelPorts = kernelPortsProvider.getKernelPorts() as ZmqKernelPorts
    val jupyterParams = KernelJupyterParamsFactory(kernelPorts).create(IPYKERNEL_SIGNATURE_SCHEME, targetServerIp)

    // Each start gets its own temp directory named after the kernel id, and createFile throws if
    // connection.json already exists there.
    val tempConfigDirectory = Files.createTempDirectory("kernel-${startupOptions.kernelId}")
    val connectionFile = Files.createFile(tempConfigDirectory.resolve("connection.json"))
    val json = Json { prettyPrint = true }
    // The serializer writes the address under "host"; the replace renames every "host" token to
    // "ip", the key Jupyter connection files use.
    val configText = json.encodeToString(IPyKernelPortsSerializer, jupyterParams).replace("\"host\"", "\"ip\"")

    connectionFile.writeText(configText)


    // -f points ipykernel at the connection file; Jedi completion is turned off and kernel logging
    // is set to INFO.
    val cmdArgs = listOf(
      constant("-f"),
      targetPath(connectionFile),
      constant("--IPCompleter.use_jedi=False"),
      constant("--IPKernelApp.log_level=INFO")
    )
    // The working directory is the notebook's folder, or null when that folder does not exist on
    // disk.
    val workingDir = startupOptions.notebookVirtualFile.file.toNioPath().getWorkingDir()
    // toSet drops duplicate port numbers before they are passed to the process launcher.
    val processResult = PythonExecuteUtils.createProcess(
      startupOptions.project,
      module,
      sdk,
      "ipykernel_launcher",
      cmdArgs,
      emptyMap(),
      workingDir,
      tempConfigDirectory,
      kernelPorts.ports.values.toSet().toList(),
    )

    val ideListenerIp = if (sdk.getExecutionType().isWsl) {
      sdk.getWslIpAddress() ?: LOCALHOST
    }
    else {
      LOCALHOST
    }
    // Ports are replaced by the local ends of the target's port bindings, so the IDE connects to
    // the forwarded ports rather than the in-target numbers.
    val jupyterParamsWithIdeIP = jupyterParams.copy(ideListenerIp = ideListenerIp, ports = processResult.targetEnvironment.updateFromTarget(kernelPorts))

    val kernelHandler = SeparateProcessKernelRunnableHandler(
      kernelOptions = startupOptions,
      process = processResult.process,
      commandPresentation = processResult.commandPresentation,
      kernelJupyterParams = jupyterParamsWithIdeIP
    ).addKernelListeners(startupOptions.project)

    // Kernel listeners are attached before startNotify starts output handling for the process.
    kernelHandler.process.startNotify()


    // The connection uses the handler as its disposable, so the SDK subscription ends when the
    // handler is disposed.
    val connection = ApplicationManager.getApplication().messageBus.connect(kernelHandler)
    connection.subscribe(PySdkListener.TOPIC, IPyKernelSdkListener(kernelHandler))

    return kernelHandler
  }

  /**
   * The default provider creates a fresh random set of ZMQ ports on each call.
   */
  private var _kernelPortsProvider: KernelPortsProvider = KernelPortsProvider {
    // Sets the current thread's context class loader to the one that loaded KernelPortsProvider
    // before the ports are created.
    Thread.currentThread().contextClassLoader = KernelPortsProvider::class.java.classLoader
    createRandomZmqKernelPorts()
  }
  val kernelPortsProvider: KernelPortsProvider get() = _kernelPortsProvider

  /** Maps the given [kernelPorts] to the local ports bound in this target environment. */
  private fun TargetEnvironment.updateFromTarget(kernelPorts: ZmqKernelPorts): KernelPorts {
    return ZmqKernelPorts(
      kernelPorts.ports.mapValues {
        // Lookup keys use a null local port, and unbound ports keep their target number. Example:
        // target port 5555 bound locally to 61000 becomes 61000, while an unbound 5556 stays 5556.
        targetPortBindings[TargetEnvironment.TargetPortBinding(null, it.value)]?.getLocalPort() ?: it.value
      }
    )
  }


  /**
   * Prefers the SDK of the notebook's module and falls back to the project SDK; returns null when
   * neither exists.
   */
  private fun getSdk(startupOptions: KernelStartupOptions): Sdk? {
    val module = ModuleUtil.findModuleForFile(startupOptions.notebookVirtualFile.file, startupOptions.project)
    val sdk = PythonSdkUtil.findPythonSdk(module) ?: startupOptions.project.pythonSdk
    return sdk
  }

  /** @return the parent directory of this path if it exists, otherwise `null`. */
  private fun Path.getWorkingDir(): Path? {
    // Example: /work/nb/a.ipynb gives /work/nb when that folder exists.
    return toAbsolutePath().parent.takeIf { it.exists() }
  }

  /**
   * Adds the tool window and notification listeners and returns the same handler, so the call
   * chains right after construction.
   */
  private fun SeparateProcessKernelRunnableHandler.addKernelListeners(project: Project): SeparateProcessKernelRunnableHandler {
    addKernelListener(IPyKernelToolwindowListener(project))
    addKernelListener(IPyKernelNotificationListener(project))
    return this
  }

  companion object {
    /**
     * Signature scheme placed in the connection parameters for HMAC signing of kernel messages.
     */
    private const val IPYKERNEL_SIGNATURE_SCHEME = "hmac-sha256"
    private const val LOCALHOST = "127.0.0.1"
    private const val ALL_HOST_INTERFACES_IP = "0.0.0.0"
  }
}
