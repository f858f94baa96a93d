/*
 * Finds Jupyter servers already running on this machine by running the jupyterlab module with the
 * list argument through supported Python SDKs that have JupyterLab installed. Each stdout line is
 * parsed into a DiscoveredServer. discover groups SDKs by execution type and uses only the first
 * SDK per group that yields a non-null list. getDiscovered then matches a URI against that result
 * by host and port.
 */
package com.intellij.jupyter.py.connections.server.discover

import com.intellij.execution.process.ProcessOutput
import com.intellij.jupyter.py.connections.execution.JupyterPythonRemoteSdkFilter
import com.intellij.jupyter.py.connections.managed.JupyterPackageUtils
import com.intellij.openapi.Disposable
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.project.Project
import com.intellij.openapi.projectRoots.Sdk
import com.jetbrains.python.sdk.PythonExecuteUtils
import com.jetbrains.python.statistics.executionType
import java.net.URI
import java.net.URISyntaxException
import java.nio.file.Path
import kotlin.text.Charsets
import org.apache.http.client.utils.URIBuilder
import org.apache.http.client.utils.URLEncodedUtils

@Service(Service.Level.PROJECT)
internal class JupyterLocalServerDiscoverer(val project: Project) : Disposable.Default {
    /**
     * Finds a discovered server with the same host and port as [uri].
     * `127.0.0.1` and `localhost` are treated as the same host.
     */
    suspend fun getDiscovered(uri: URI): DiscoveredServer? =
        discover()?.firstOrNull { (it.uri.host == uri.host || isLocal(it.uri) && isLocal(uri)) && it.uri.port == uri.port }

    /**
     * Discovers Jupyter servers, running on the same host as this IDE.
     *
     * @return `null` if the local Jupyter servers discovery can't be performed, or a list of local Jupyter servers.
     */
    suspend fun discover(): List<DiscoveredServer>? =
        JupyterPythonRemoteSdkFilter.listSupportedSdks(project)
            .filter { sdk -> JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk) }
            .takeIf { it.isNotEmpty() }
            ?.groupBy { it.executionType }
            // per execution type, only the first SDK that yields a result is used
            ?.values
            ?.mapNotNull { sdks ->
                sdks.firstNotNullOfOrNull { sdk ->
                    discoverForSdkOrNull(sdk)
                }
            }?.flatten()

    /**
     * Any Throwable from one SDK is logged and becomes null, so discover moves on to the next SDK
     * of the same execution type.
     */
    private suspend fun discoverForSdkOrNull(sdk: Sdk): List<DiscoveredServer>? =
        try {
            discoverForSdk(sdk)
        } catch (t: Throwable) {
            thisLogger().warn("Failed to discover Jupyter server using SDK $sdk", t)
            null
        }

    private suspend fun discoverForSdk(sdk: Sdk): List<DiscoveredServer>? {
        // A null here lets the next SDK be tried, while an empty list from a run that found no
        // servers counts as a result and ends the search for that execution type.
        if (!JupyterPackageUtils.checkIsJupyterLabInstalled(project, sdk)) {
            return null
        }

        val result = PythonExecuteUtils.executePyModuleScript(
            project, sdk, "jupyterlab",
            listOf("list"),
        )

        return getConnections(result)
    }

    private fun getConnections(processOutput: ProcessOutput): List<DiscoveredServer> {
        return processOutput.stdoutLines.mapNotNull(::parseServerInfo)
    }

    private fun parseServerInfo(line: String): DiscoveredServer? {
        // Lines must look like "URL :: server directory"; a line with no separator or more than
        // one is dropped.
        val split = line.split(" :: ")
        if (split.size != 2) {
            return null
        }

        val url = split[0]
        val serverPathRaw = split[1]

        val uri = try {
            URI(url)
        } catch (e: URISyntaxException) {
            return null
        }

        if (uri.scheme != "http" && uri.scheme != "https") {
            return null
        }

        val queryToken = URLEncodedUtils.parse(uri.query, Charsets.UTF_8).firstOrNull { it.name == "token" }?.value

        val serverPath = Path.of(serverPathRaw)
        val baseUrl = URIBuilder(uri).setPath(uri.path.trimEnd('/'))
            .setCustomQuery(null).build()

        return DiscoveredServer(baseUrl, serverPath, queryToken)
    }

    private fun isLocal(uri: URI): Boolean {
        // Only these two literal host names count as local; any other loopback spelling is
        // compared by exact host only.
        return uri.host == "127.0.0.1" || uri.host == "localhost"
    }

    companion object {
        fun getInstance(project: Project) = project.service<JupyterLocalServerDiscoverer>()
    }
}
