/*
 * Starts an ipykernel process for a Python notebook and returns a handler the IDE uses to talk to
 * it. startProcess picks an SDK, creates random ZMQ ports, and writes them to a connection.json
 * file in a temporary config directory. It then launches ipykernel_launcher with that file through
 * the SDK's execution target, which may be local, Docker or WSL. After launch, the IDE-side
 * parameters get the local ends of any port bindings and the host the IDE should dial, so they can
 * differ from what the file says. The handler receives tool-window, notification, output-logging
 * and SDK listeners.
 */
package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.execution.process.ProcessEvent
import com.intellij.execution.process.ProcessListener
import com.intellij.execution.target.TargetEnvironment
import com.intellij.execution.target.localPort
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
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.module.ModuleUtil
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.intellij.openapi.util.Key
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.sdk.PySdkListener
import com.jetbrains.python.sdk.getPythonSdk
import com.jetbrains.python.sdk.legacy.PythonSdkUtil
import com.jetbrains.python.statistics.getExecutionType
import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.exists
import kotlin.io.path.writeText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.jetbrains.kotlinx.jupyter.protocol.startup.KernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.ZmqKernelPorts
import org.jetbrains.kotlinx.jupyter.zmq.protocol.createRandomZmqKernelPorts

class IPyKernelRunnableFactory : KernelRunnableFactory {
  override suspend fun startProcess(startupOptions: KernelStartupOptions): KernelRunnableHandler? {
    // Non-Python notebooks get null, meaning this factory starts nothing for them.
    if (!startupOptions.notebookVirtualFile.isPyNotebook) {
      return null
    }

    val module = ModuleUtil.findModuleForFile(startupOptions.notebookVirtualFile.file, startupOptions.project)
    // getSdk tries the module's SDK first, then the project's. If neither exists, error throws
    // IllegalStateException.
    val sdk = getSdk(startupOptions) ?: error("Cannot find sdk for ${startupOptions.notebookPath}")

    val isRemote = sdk.getExecutionType().isDocker || sdk.getExecutionType().isWsl
    // A kernel inside Docker or WSL binds to every interface so connections from outside the
    // container or VM can reach it. A local kernel binds to loopback only.
    val targetServerIp = if (isRemote) ALL_HOST_INTERFACES_IP else LOCALHOST

    // The provider below always builds ZMQ ports, so this cast matches it. The ports map is needed
    // later as ZmqKernelPorts.
    val kernelPorts = kernelPortsProvider.getKernelPorts() as ZmqKernelPorts
    val kernelIdeParams = KernelJupyterParamsFactory(kernelPorts).create(IPYKERNEL_SIGNATURE_SCHEME, targetServerIp)

    val tempConfigDirectory = withContext(Dispatchers.IO, IPyKernelRunnableFactoryStartProcessTempConfigDirectoryClosure(startupOptions))
    val connectionFile = withContext(Dispatchers.IO) {
      // Files.createFile throws if connection.json already exists in the directory.
      Files.createFile(tempConfigDirectory.resolve("connection.json"))
    }
    val json = Json { prettyPrint = true }

    // The serializer names the address field "host", but ipykernel connection files read "ip", so
    // every quoted "host" token is rewritten.
    val connectionFileText = json.encodeToString(IPyKernelPortsSerializer,  kernelIdeParams).replace("\"host\"","\"ip\"")
    thisLogger().debug("Start IPyKernel with config:\n$connectionFileText")
    connectionFile.writeText(connectionFileText)

    // "-f" points ipykernel at the connection file. targetPath maps the local path to where the
    // file is seen on the execution target.
    val ipyKernelCliArgs = listOf(
      constant("-f"),
      targetPath(connectionFile),
      constant("--IPCompleter.use_jedi=False"),
      constant("--IPKernelApp.log_level=INFO"),
    )

    // Null when the notebook's parent directory does not exist.
    val workingDir = getWorkingDir(startupOptions.notebookVirtualFile.file.toNioPath())

    // remotePorts lists each port once, even if several channels share it, so the target can
    // expose them.
    val targetProcessRunResult = PythonExecuteUtils.createProcess(
      project = startupOptions.project,
      module = module,
      pythonSdk = sdk,
      ijModule = "ipykernel_launcher",
      args = ipyKernelCliArgs,
      envs = emptyMap(),
      workingDir = workingDir,
      tempDir = tempConfigDirectory,
      remotePorts = kernelPorts.ports.values.distinct()
    )

    // Under WSL the IDE connects to the VM's address and falls back to loopback when that address
    // is unknown. Local and Docker kernels are reached through loopback.
    val ideListenerIp = if (sdk.getExecutionType().isWsl) {
      sdk.getWslIpAddress() ?: LOCALHOST
    } else {
      LOCALHOST
    }

    val ipyKernelParams = kernelIdeParams.copy(
      host = ideListenerIp,
      ports = updateFromTarget(targetProcessRunResult.targetEnvironment, kernelPorts)
    )

    val handler = SeparateProcessKernelRunnableHandler(startupOptions, targetProcessRunResult.process,
                                                       targetProcessRunResult.commandPresentation, ipyKernelParams)
      .addKernelListeners(startupOptions.project)
    handler.process.startNotify()

    handler.process.addProcessListener(object : ProcessListener {
      override fun onTextAvailable(event: ProcessEvent, outputType: Key<*>) {
        val logger = thisLogger()
        if (logger.isDebugEnabled) {
          logger.debug("$outputType:${event.text.trimEnd().trimStart('\r', '\n')}")
        }
      }
    })
    // Passing the handler as parent ties this subscription's lifetime to the handler's disposal.
    val connection = ApplicationManager.getApplication().messageBus.connect(handler)
    connection.subscribe(PySdkListener.TOPIC, IPyKernelSdkListener(handler))


    return handler
  }

  val kernelPortsProvider = KernelPortsProvider {
    // Sets the calling thread's context class loader to the loader of KernelPortsProvider before
    // the random ports are created.
    Thread.currentThread().contextClassLoader = KernelPortsProvider::class.java.classLoader
    createRandomZmqKernelPorts()
  }

  /**
   * Looks up each channel's target port in the environment's bindings, keyed with no fixed local
   * port. If shell port 5555 was forwarded to local 61000, the result maps shell to 61000.
   * Unforwarded ports keep their value.
   */
  private fun updateFromTarget(targetEnvironment: TargetEnvironment, kernelPorts: ZmqKernelPorts): KernelPorts {
    val map = kernelPorts.ports.mapValues {
      val bindings = TargetEnvironment.TargetPortBinding(null, it.value)
      targetEnvironment.targetPortBindings[bindings]?.localPort ?: it.value
    }
    return ZmqKernelPorts(map)
  }

  private fun getSdk(startupOptions: KernelStartupOptions): Sdk? {
    val module = ModuleUtil.findModuleForFile(startupOptions.notebookVirtualFile.file, startupOptions.project)
    // The module may be null, and then the project-level SDK is the fallback.
    val sdk = PythonSdkUtil.findPythonSdk(module) ?: startupOptions.project.getPythonSdk()
    return sdk
  }

  // Parent directory of the notebook, or null if it doesn't exist
  private fun getWorkingDir(notebookPath: Path): Path? {
    return notebookPath.toAbsolutePath().parent.takeIf { it.exists() }
  }

  /**
   * apply returns the same handler, so this call can be chained after the constructor.
   */
  private fun SeparateProcessKernelRunnableHandler.addKernelListeners(project: Project): SeparateProcessKernelRunnableHandler =
    apply {
      addKernelListener(IPyKernelToolwindowListener(project))
      addKernelListener(IPyKernelNotificationListener(project))
    }

  companion object {
    /**
     * Written into the connection file as the scheme for signing kernel messages.
     */
    private const val IPYKERNEL_SIGNATURE_SCHEME = "hmac-sha256"
    private const val LOCALHOST = "127.0.0.1"
    private const val ALL_HOST_INTERFACES_IP = "0.0.0.0"
  }
}
