/*
 * Rewrites a local script path under the extension directory so that it starts with the fixed
 * BASE_EXTENSION_PATH prefix. The extension directory is stored as user data on the notebook's
 * file.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.providers.local

import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.openapi.util.Key
import java.nio.file.Path
import java.nio.file.Paths

internal class ScriptUriConverter(val notebook: BackedNotebookVirtualFile) {
  companion object {
    const val BASE_EXTENSION_PATH = "BASE_EXTENSION_PATH"
    val BASE_EXTENSION_PATH_KEY = Key<Path>(BASE_EXTENSION_PATH)
  }

  fun asWebviewUri(resource: String): String {

    // Without that user data, the resource comes back unchanged.
    val basePath = notebook.file.getUserData(BASE_EXTENSION_PATH_KEY) ?: return resource

    val resourcePath = Paths.get(resource)
    // Path.startsWith compares whole name elements, so /a/bc does not start with /a/b. For
    // example, base /x/ext and resource /x/ext/w/i.js give BASE_EXTENSION_PATH/w/i.js.
    return if (resourcePath.startsWith(basePath)) {
      val relativePath = basePath.relativize(resourcePath)
      val path = Paths.get(BASE_EXTENSION_PATH).resolve(relativePath).toString()
      path
    }
    else {
      resource
    }
  }
}
