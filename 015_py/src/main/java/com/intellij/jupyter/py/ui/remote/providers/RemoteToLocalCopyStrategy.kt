/*
 * Copies a remote Jupyter file, notebook or directory tree into the local file system.
 * copyDirectory reads the remote node's model, creates the matching local directory and recurses
 * through its children, handing each file or notebook to copyFile. copyFile asks the
 * FileExistsHandler before overwriting an existing local file. It then writes either the raw bytes
 * or the notebook object serialized as pretty-printed JSON.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.core.CoreBundle
import com.intellij.jupyter.core.jackson
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.FileModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.NotebookModel
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebookBase
import com.intellij.jupyter.py.JupyterRemoteBundle
import com.intellij.jupyter.py.remote.SuggestedKind
import com.intellij.jupyter.py.remote.suggestedKind
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.openapi.util.io.FileUtil
import com.intellij.util.IncorrectOperationException
import com.intellij.util.asSafely
import java.io.File

class RemoteToLocalCopyStrategy(private val fileExistsHandler: FileExistsHandler) {
  fun copyDirectory(remoteDirPath: JupyterRemotePath, newLocalDirName: String, localTargetDir: File) {
    // If the remote node is not a DirectoryModel or has no content, nothing is created and the
    // call returns quietly.
    val dirContents = getFileNodeLookingOnExtension(remoteDirPath).asSafely<DirectoryModel>()?.content
    if (dirContents != null) {
      val localDir = localTargetDir.resolve(newLocalDirName)
      // Failing to create the directory aborts the whole recursive copy with an exception, not
      // just this branch.
      if (!FileUtil.createDirectory(localDir)) {
        throw IncorrectOperationException(JupyterRemoteBundle.message("Jupyter.remote.unable.to.create.target.dir", localDir.absolutePath))
      }

      for (child in dirContents) {
        val remoteChildPath = remoteDirPath.resolve(child.name)
        // Children that are none of these model types are skipped.
        when (child) {
          is DirectoryModel -> copyDirectory(remoteChildPath, child.name, localDir)
          is FileModel, is NotebookModel -> copyFile(remoteChildPath, child.name, localDir)
        }
      }
    }
  }

  private fun isLocalFileExists(fileName: String, localTargetDir: File) =
    localTargetDir.resolve(fileName).exists()

  fun copyFile(remoteFilePath: JupyterRemotePath, newLocalFileName: String, localTargetDir: File) {
    if (isLocalFileExists(newLocalFileName, localTargetDir)) {
      // A directory cannot be replaced by a file, so this is an error whatever the handler would
      // answer.
      localTargetDir.resolve(newLocalFileName).takeIf { it.isDirectory }?.let {
        throw IncorrectOperationException(
          CoreBundle.message("file.already.exists.error", it.absolutePath))
      }
      // The handler gets only the directory's name, not its path; a false answer skips this file
      // alone, and a directory copy carries on with its siblings.
      if (!fileExistsHandler.shouldOverwriteExistingFile(localTargetDir.name, newLocalFileName)) return
    }
    val model = getFileNodeLookingOnExtension(remoteFilePath)
    val localFile = localTargetDir.resolve(newLocalFileName)
    // The branch follows the kind derived from the path, not from the model. A null kind, a model
    // of the other type, or null content writes nothing.
    when (remoteFilePath.suggestedKind()) {
      null -> return
      SuggestedKind.NOTEBOOK -> (model as? NotebookModel)?.content?.let { writeAsNotebook(localFile, it) }
      SuggestedKind.FILE -> (model as? FileModel)?.content?.let { writeAsFile(localFile, it) }
    }
  }

  private fun writeAsFile(localFile: File, content: ByteArray) {
    FileUtil.writeToFile(localFile, content)
  }

  /**
   * outputStream truncates any existing file; use closes the stream even if serialization throws.
   */
  private fun writeAsNotebook(localFile: File, content: Any) =
    localFile.outputStream().use {
      jackson.writer(JupyterNotebookBase.JupyterPrettyPrinter.getPrettyPrinter()).writeValue(it, content)
    }
}
