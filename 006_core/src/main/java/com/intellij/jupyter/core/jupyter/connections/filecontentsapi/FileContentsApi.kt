/*
 * Helpers over an HttpSession for a Jupyter server's contents endpoint: path cleanup and
 * splitting, rename via PATCH, copy via POST, and recording a file's last-modified stamp. Rename
 * and last-modified handling both resolve the affected path against the session's base URI and
 * publish a DirectoryContentChanged event on the application message bus for its parent.
 * notebookWriter joins an OutputStream to a background upload through a pipe: a coroutine parses
 * the written bytes as one JSON object and passes it to writeNotebook, and close waits for that
 * upload to finish.
 */
package com.intellij.jupyter.core.jupyter.connections.filecontentsapi

import com.fasterxml.jackson.core.JsonProcessingException
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.core.api.NotebookDisposable
import com.intellij.jupyter.core.jupyter.connections.http.HttpSession
import com.intellij.jupyter.core.jupyter.connections.http.delete
import com.intellij.jupyter.core.jupyter.connections.http.patch
import com.intellij.jupyter.core.jupyter.connections.http.post
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterVFileEvent
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.diagnostic.Attachment
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.RuntimeExceptionWithAttachments
import com.intellij.openapi.diagnostic.debug
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import java.io.OutputStream
import java.io.PipedInputStream
import java.io.PipedOutputStream
import java.net.URL

private val LOG = Logger.getInstance(FileContentsApi::class.java)

private const val CONTENTS = "/api/contents"

/**
 * Trims slashes from both ends, then collapses runs of slashes; for example "/a//b///c/" becomes
 * "a//b///c" and then "a/b/c".
 */
internal fun normalizePath(value: String): String {
  var result = value.trim('/')
  if (result.contains("//")) {
    result = result.replace(Regex("//+"), "/")
  }
  return result
}

/** Splits [path] at its last '/'; the returned name keeps the leading separator. */
internal fun splitDirectoryAndName(path: String): Pair<String, String> {
  // For "a/b.ipynb" the result is ("a", "/b.ipynb").
  val separatorIndex = path.lastIndexOf('/')
  if (separatorIndex != -1) {
    val directory = path.substring(0, separatorIndex)
    val fileName = path.substring(separatorIndex)
    return Pair(directory, fileName)
  }
  // With no separator the directory is empty and the whole input is the name, so "x.ipynb" gives
  // ("", "x.ipynb").
  return Pair("", path)
}

internal fun HttpSession.buildFullPath(path: String) = URL(baseURI.toURL(), path).let { it.authority + it.path }

/** @param allowDelete allows to delete conflicting file when renaming [oldPath] to [newPath] */
private fun HttpSession.renameRemoteFile(oldPath: String, newPath: String, allowDelete: Boolean = true): ContentsApiModel {
  val requestBody = jackson.createObjectNode().apply {
    put("path", newPath)
  }
  val patchPath = "$CONTENTS/${oldPath.trim('/')}"

  LOG.debug { "Authority ${baseURI.authority}, call rename(oldPath=\"$oldPath\", newPath=\"$newPath\")." }
  val responseText = try {
    patch(patchPath, requestBody = jackson.writeValueAsString(requestBody))
  }
  catch (error: JupyterRestClientErrorResponseException) {
    // On a 409 conflict the existing target is deleted and the rename is retried once with
    // allowDelete=false, so a second conflict is rethrown instead of recursing again.
    if (allowDelete && error.code == 409) {
      LOG.debug { "Failed to rename \"$oldPath\" to \"$newPath\", because the new file already exist. Deleting the new file and trying again." }
      delete(path = CONTENTS, name = newPath.trim('/'))
      return renameRemoteFile(oldPath, newPath, allowDelete = false)
    }
    else throw error
  }

  // The parent of the old path is notified only after the PATCH has succeeded.
  JupyterRemotePath.parse(buildFullPath(oldPath))
    ?.parent
    ?.let { parentPath ->
      ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)
        .invoke(JupyterVFileEvent.DirectoryContentChanged(parentPath))
    }

  val responseNode = try {
    jackson.readValue(responseText, ContentsApiModel::class.java)
  }
  catch (e: JsonProcessingException) {
    // Keeps the raw response body as an attachment so an unparsable reply can be inspected.
    throw RuntimeExceptionWithAttachments(
      "PATCH $patchPath",
      e,
      Attachment("response.json", responseText)
    )
  }
  return responseNode
}

internal fun HttpSession.copyRemoteFile(originalPath: String, targetDirectory: String): ContentsApiModel {
  val requestBody = jackson.createObjectNode().apply {
    put("copy_from", originalPath)
  }
  val postPath = "$CONTENTS/${targetDirectory.trim('/')}"

  LOG.debug { "Authority ${baseURI.authority}, call copy(originalPath=\"$originalPath\", targetDirectory=\"$targetDirectory\")." }
  // Sends copy_from to the target directory's URL; only status 201 counts as success.
  val http = requestBody
    .let { body -> jackson.writeValueAsString(body) }
    .let { requestBodyText -> post(postPath, requestBody = requestBodyText, successCodes = intArrayOf(201)) }
    .let { responseJson -> jackson.convertValue(responseJson, ContentsApiModel::class.java) }
  return http
}

internal fun HttpSession.handleLastModified(fileModel: LeafContentsApiModel, finalPath: String) {
  // If the server sent no lastModified, neither the cache nor the directory event is touched.
  val lastModifiedTimeStamp =
    fileModel.lastModified
    ?: return

  // Stores the stamp in epoch milliseconds under the authority-plus-path key.
  RemoteTimeStampCache.getInstance().setOrUpdateTimeStampForPath(buildFullPath(finalPath), lastModifiedTimeStamp.toInstant().toEpochMilli())

  JupyterRemotePath.parse(buildFullPath(finalPath))
    ?.parent
    ?.let { parentPath ->
      ApplicationManager.getApplication().messageBus.syncPublisher(JupyterVFileEvent.TOPIC)
        .invoke(JupyterVFileEvent.DirectoryContentChanged(parentPath))
    }
}

fun FileContentsApi.notebookWriter(jupyterPath: String): OutputStream {
  val inputStream = PipedInputStream()
  val pipedOutputStream = PipedOutputStream(inputStream)

  // Reads the whole pipe as a single JSON tree, so nothing uploads until the writer closes; a
  // top-level value that is not an object fails the cast.
  val uploader = NotebookDisposable.getForApp().async(Dispatchers.IO + CoroutineName("Uploading $jupyterPath")) {
    val notebook = jackson.readTree(inputStream) as ObjectNode
    writeNotebook(jupyterPath, notebook)
  }

  return object : OutputStream() {
    override fun close() {
      // Closing the write end signals end of stream to readTree; awaiting before this would block
      // forever.
      pipedOutputStream.close()

      // Blocks the closing thread until the upload ends, and await rethrows any upload failure to
      // it.
      runBlocking {
        uploader.await()
      }
    }

    override fun flush() {
      pipedOutputStream.flush()
    }

    override fun write(b: Int) {
      // A piped write blocks when the pipe buffer is full until the uploader reads more.
      pipedOutputStream.write(b)
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
      pipedOutputStream.write(b, off, len)
    }
  }
}

/**
 * Overload that fixes the result type to ContentsApiModel.
 */
fun <F: FileContentsApi> F.getFileNode(path: String, content: Boolean): ContentsApiModel =
  getFileNode(path, content, ContentsApiModel::class.java)
