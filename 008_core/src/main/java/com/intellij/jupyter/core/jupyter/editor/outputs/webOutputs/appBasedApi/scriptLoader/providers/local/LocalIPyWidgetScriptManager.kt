/*
 * Finds ipywidgets extension scripts installed next to the session's Python interpreter and reads
 * them from disk. The interpreter path is mapped to a sibling share/jupyter folder, which is
 * cached until the kernel restarts. Its nbextensions subfolder is then scanned for entry-point
 * scripts. Reading baseUrl also stores that folder on the notebook file's user data under
 * ScriptUriConverter.BASE_EXTENSION_PATH_KEY, so path conversion only rewrites paths after baseUrl
 * has been read.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local

import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterNotebookSession
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.models.WidgetEntryPoint
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.common.BaseIPyWidgetScriptManager
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.sdkHomePath
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.util.io.FileUtil
import com.intellij.openapi.util.io.NioPathUtil
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.util.regex.Pattern

class LocalIPyWidgetScriptManager(override val session: JupyterNotebookSession) :
  BaseIPyWidgetScriptManager(session) {
  /**
   * Null means either not computed yet or not found, so a failed lookup is retried on every call.
   */
  private var cachedNbExtensionsParentPath: String? = null

  override fun onKernelRestarted() {
    // Cleared so the next lookup resolves the folder again from the session's SDK.
    cachedNbExtensionsParentPath = null
    super.onKernelRestarted()
  }

  override suspend fun getWidgetEntryPoints(): List<WidgetEntryPoint> {
    // Without a share/jupyter folder no entry points are reported.
    val nbExtensionsParentPath = getNbExtensionsParentPath() ?: return emptyList()

    // ex - <venv>/share/jupyter

    val nbExtensionsFolder = Paths.get(nbExtensionsParentPath).resolve("nbextensions")
    val extensions = mutableListOf<File>()
    // Searches nbextensions recursively, e.g. nbextensions/foo/extension.js is collected.
    FileUtil.collectMatchedFiles(nbExtensionsFolder.toFile(), Pattern.compile(".*extension.js"), extensions)

    val logger = Logger.getInstance(LocalIPyWidgetScriptManager::class.java)
    logger.info("Found the next widget points: ${extensions.joinToString { it.parent.orEmpty() }}")

    // Each entry point pairs the script's absolute path with the share/jupyter folder as its base.
    return extensions.map { WidgetEntryPoint(it.absolutePath, nbExtensionsParentPath) }
  }

  override fun getWidgetScriptSource(uri: String): String {
    // The uri is read as a local file path, so a missing file makes this throw.
    return File(uri).readText()
  }

  override val baseUrl: String? get() {
    val nbExtensionsParentPath = getNbExtensionsParentPath() ?: return null

    // Put NbExtensionsParentPath which pointed to read-location for UriConverter
    session.virtualFile?.file?.let {
      // ScriptUriConverter.asWebviewUri reads this key and returns paths unchanged while it is
      // unset.
      it.putUserData(ScriptUriConverter.BASE_EXTENSION_PATH_KEY, Paths.get(nbExtensionsParentPath))
    }

    return nbExtensionsParentPath
  }

  override fun dispose() {
    // noop
  }

  override fun getNbExtensionsParentPath(): String? {
    // Only a non-null result stays cached.
    if (cachedNbExtensionsParentPath == null) {
      cachedNbExtensionsParentPath = getNbExtensionsParentPathImpl()
    }

    return cachedNbExtensionsParentPath
  }

  private fun getNbExtensionsParentPathImpl(): String? {
    val sdkHomePath = session.sdkHomePath ?: return null
    // For the `/venv/bin/python` sdk_home we will get `/venv/share/jupyter` folder
    val sdkPath = Paths.get(sdkHomePath).parent?.parent ?: return null
    val jupyterPath = sdkPath.resolve("share/jupyter")
    if (!Files.exists(jupyterPath)) return null
    // This canonical string is both cached and stored as the base used for URI conversion.
    return NioPathUtil.toCanonicalPath(jupyterPath)
  }
}
