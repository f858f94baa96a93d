/*
 * Uploads a byte array to the Jupyter server's contents endpoint as a base64-encoded JSON file
 * model. It reports progress with no known fraction, labelled with the file name. The object is
 * itself a suspend function taking a coroutine scope, which it does not use. The string returned
 * by the PUT call becomes the result.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.connections.http.putAsync
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.withSlash
import com.intellij.jupyter.core.jackson
import com.intellij.platform.util.progress.reportRawProgress
import kotlinx.coroutines.CoroutineScope

import java.util.Base64

internal class JupyterRestClientUploadFileClosure2(
  private val filePath: String,
  private val content: ByteArray,
  private val client: JupyterRestClient
) : suspend (CoroutineScope) -> String {
  override suspend fun invoke(scope: CoroutineScope): String {
    // The name is the text after the last slash, e.g. "dir/a.txt" gives "a.txt"; a path without
    // slashes is used whole.
    val name = filePath.split("/").last()
    return reportRawProgress { reporter ->
      reporter.fraction(null)
      reporter.text(JupyterBundle.message("progress.uploading.file", name))
      val bodyBase64 = Base64.getEncoder().encodeToString(content)
      val body = jackson.createObjectNode()
        .put("content", bodyBase64)
        .put("format", "base64")
        .put("name", name)
        .put("type", "file")
      // The target is the contents path joined with the full file path, so nested directories in
      // filePath are kept on the server side.
      client.httpSession.putAsync(CONTENTS.withSlash() + filePath, jackson.writeValueAsString(body))
    }
  }
}
