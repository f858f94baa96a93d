package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import java.nio.file.Path
import java.nio.file.Paths

class ScriptUriConverter(val notebook: BackedNotebookVirtualFile) {

  fun asWebviewUri(resource: String): String {
    /*
      Transform absolute path to webview -based path to get the web view able to load pre-installed extensions with
      scripts from share/jupyter.
      That location are pointed by BASE_EXTENSION_PATH_KEY value for current NotebookVirtualFile.
     */
    val basePath = notebook.file.getUserData(BASE_EXTENSION_PATH_KEY)
    if (basePath == null) return resource
    val resourcePath = Paths.get(resource)
    // Path.startsWith compares whole segments, so "/a/bc" does not count as being under "/a/b".
    return if (resourcePath.startsWith(basePath)) {
      val relativePath = basePath.relativize(resourcePath)
      // For example, base "/venv/share/jupyter" and resource
      // "/venv/share/jupyter/nbextensions/x/extension.js" give
      // "BASE_EXTENSION_PATH/nbextensions/x/extension.js".
      Paths.get(BASE_EXTENSION_PATH).resolve(relativePath).toString()
    } else resource
  }

  companion object {
    const val BASE_EXTENSION_PATH = "BASE_EXTENSION_PATH"
    val BASE_EXTENSION_PATH_KEY = Key<Path>(BASE_EXTENSION_PATH)
  }
}
