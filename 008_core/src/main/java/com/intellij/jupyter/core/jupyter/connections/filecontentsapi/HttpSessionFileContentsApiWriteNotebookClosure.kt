/*
 * Saves a notebook to the `/api/contents/` endpoint with a PUT whose body streams through a pipe.
 * A coroutine launched in the caller's scope writes the JSON produced by `jsonMangler` into one
 * end while the request reads the other. The response is parsed as a `NotebookModel` and passed,
 * with the path, to the session's last-modified handling before it is returned.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.executeAndCheckAsync
import com.intellij.jupyter.core.jupyter.connections.http.getRequestURI
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.HttpURLConnection.HTTP_CREATED
import java.net.HttpURLConnection.HTTP_OK
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.apache.http.entity.ContentType

/**
 * Used as a suspend function value, so callers invoke it with the scope that will run the pipe
 * writer.
 */
internal class HttpSessionFileContentsApiWriteNotebookClosure(
  private val path: String,
  private val api: HttpSessionFileContentsApi,
  private val notebookJson: ObjectNode,
) : suspend (CoroutineScope) -> NotebookModel {
  override suspend fun invoke(scope: CoroutineScope): NotebookModel {
    val mangledInput = PipedInputStream()
    val mangledOutput = PipedOutputStream(mangledInput)
    // The notebook is serialized into the pipe while the request reads its body from the other end.
    scope.launch { mangledOutput.use { api.jsonMangler(notebookJson, mangledOutput) } }
    val endpoint = "/api/contents/$path"
    // Both 200 and 201 are accepted as success.
    val response = api.httpSession.executeAndCheckAsync(
      HttpSession.Request(
        HttpSession.Method.PUT,
        api.httpSession.getRequestURI(endpoint),
        listOf(
          "Content-Type" to ContentType.APPLICATION_JSON.toString()
        ),
        mangledInput
      ),
      intArrayOf(HTTP_OK, HTTP_CREATED)
    )
    val newModel = try {
      jackson.readValue(response, NotebookModel::class.java)
    }
    catch (err: JsonProcessingException) {
      // The raw response is attached to the error so a body that cannot be parsed can be
      // inspected.
      throw RuntimeExceptionWithAttachments("PUT $endpoint", err, Attachment("response.json", response))
    }
    // Reached only after the response parses.
    api.httpSession.handleLastModified(newModel, path)
    return newModel
  }
}
