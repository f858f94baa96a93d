/*
 * Carries out remote file operations (fetching, creating directories, deleting, writing, renaming,
 * notebook checks) through the file contents API of a connection found from the path's authority.
 * Suspending operations run on the IO dispatcher. Fetching and renaming hand their work to closure
 * objects built from their arguments. Deleting falls back to a breadth-first walk when the server
 * refuses to remove a non-empty directory. Write and walk failures with IOException suggest
 * removing the connection and log a warning; they are rethrown only when no settings exist for the
 * authority.
 */
package com.intellij.jupyter.py.remote.vfs

import com.intellij.jupyter.core.jupyter.suggestRemovingConnection
import com.intellij.jupyter.core.jupyter.connections.getAnyConnectionSettingsForAuthority
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.getFileNode
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.notebookWriter
import com.intellij.jupyter.core.jupyter.connections.http.JupyterRestClientErrorResponseException
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteFileStrategy
import com.intellij.notebooks.core.jupyter.remote.vfs.JupyterRemoteVirtualFile
import com.intellij.notebooks.core.jupyter.remote.vfs.RemoteFileKind
import com.intellij.notebooks.jupyter.core.jupyter.isJupyterLanguage
import com.intellij.openapi.diagnostic.Logger

import java.io.IOException
import java.io.OutputStream
import java.nio.file.Path

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object FileContentsApiJupyterRemoteFileStrategy : JupyterRemoteFileStrategy {
  override suspend fun fetchIntoLocalFile(remotePath: JupyterRemotePath, localPath: Path): RemoteFileKind {
    // The closure receives both paths and produces the RemoteFileKind returned here.
    return withContext(Dispatchers.IO, FileContentsApiJupyterRemoteFileStrategyFetchIntoLocalFileClosure2(remotePath, localPath))
  }

  override suspend fun createDirectory(remotePath: JupyterRemotePath) {
    withContext(Dispatchers.IO) {
      // Any connection registered for the authority is used; no particular one is preferred.
      getFileContentsApi(remotePath.authority.getAnyConnectionSettingsForAuthority()).createDirectory(remotePath.jupyterPath)
    }
  }

  override suspend fun delete(remotePath: JupyterRemotePath) {
    withContext(Dispatchers.IO) {
      try {
        getFileContentsApi(remotePath.authority.getAnyConnectionSettingsForAuthority()).delete(remotePath.jupyterPath)
      }
      catch (err: JupyterRestClientErrorResponseException) {
        // Only an error message matching this pattern exactly, such as "Directory foo not empty",
        // triggers the child-first walk; every other error response propagates unchanged.
        if (Regex("Directory .+ not empty").matchEntire(err.message.toString()) == null) throw err
        else deleteStartingFromChildren(remotePath)
      }
    }
  }

  /**
   * Not every Jupyter Remote Server supports deleting a non-empty directory. To avoid this limitation, it walks through all
   * children of the file subtree rooted at [deletionRoot] and deletes them one by one.
   */
  private suspend fun deleteStartingFromChildren(deletionRoot: JupyterRemotePath) {
    val logger = Logger.getInstance(FileContentsApiJupyterRemoteFileStrategy::class.java)
    try {
      val fileContentsApi = getFileContentsApi(deletionRoot.authority.getAnyConnectionSettingsForAuthority())
      val queue = ArrayDeque<JupyterRemotePath>()
      queue.add(deletionRoot)
      // Trace for a directory a holding file f and empty directory b: a deletes a/f, queues b and
      // re-queues a; b is empty and deleted; a is now empty and deleted; the queue empties and the
      // loop ends.
      while (true) {
        val remotePath = queue.removeFirstOrNull() ?: break
        // The content is requested so that the directory's children are listed.
        val directoryModel = fileContentsApi.getFileNode(remotePath.jupyterPath, content = true) as DirectoryModel
        val children = directoryModel.content!!
        if (children.isEmpty()) {
          // This goes back through delete, so the same server call and fallback apply to each
          // emptied directory.
          delete(remotePath)
          continue
        }
        for (child in children) {
          when (child) {
            is DirectoryModel -> queue.add(remotePath.resolve(child.name))
            is LeafContentsApiModel -> delete(remotePath.resolve(child.name))
          }
        }
        // The directory is revisited after its children have been handled
        queue.add(remotePath)
      }
    }
    catch (e: IOException) {
      // Without connection settings the failure cannot be reported, so the exception is rethrown.
      val settings = deletionRoot.authority.getAnyConnectionSettingsForAuthority() ?: throw e
      settings.suggestRemovingConnection(isWriteOperation = false)
      logger.warn("Unexpected exception for ${deletionRoot.authority.getAnyConnectionSettingsForAuthority()}", e)
    }
  }

  override fun fileWriter(remotePath: JupyterRemotePath, isNotebook: Boolean, handler: (OutputStream) -> Unit) {
    val logger = Logger.getInstance(FileContentsApiJupyterRemoteFileStrategy::class.java)
    try {
      val fileContentsApi = getFileContentsApi(remotePath.authority.getAnyConnectionSettingsForAuthority())

      val outputStream = if (isNotebook) {
        fileContentsApi.notebookWriter(remotePath.jupyterPath)
      }
      else {
        fileContentsApi.fileWriter(remotePath.jupyterPath)
      }

      // use closes the stream after the handler returns or throws, which completes the upload.
      outputStream.use { handler(it) }
    }
    catch (e: IOException) {
      val settings = remotePath.authority.getAnyConnectionSettingsForAuthority() ?: throw e
      // Marked as a write operation, unlike the deletion walk, which reports false.
      settings.suggestRemovingConnection(isWriteOperation = true)
      logger.warn("Unexpected exception for ${remotePath.authority.getAnyConnectionSettingsForAuthority()}", e)
    }
  }

  override suspend fun rename(oldPath: JupyterRemotePath, newName: String) {
    withContext(Dispatchers.IO, FileContentsApiJupyterRemoteFileStrategyRenameClosure2(oldPath, newName))
  }


  override fun virtualFileIsNotebook(virtualFile: JupyterRemoteVirtualFile): Boolean {
    // Notebook status comes from the file type's language, not from the path or extension.
    return virtualFile.fileType.isJupyterLanguage()
  }
}
