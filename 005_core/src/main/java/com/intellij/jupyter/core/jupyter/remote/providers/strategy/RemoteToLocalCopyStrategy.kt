/*
 * Copies a remote Jupyter file or directory tree into the local file system. copyDirectory looks
 * up the remote node, creates the matching local directory and recurses into subdirectories,
 * passing plain files to copyFile. Children whose names would resolve outside the new directory
 * are skipped. copyFile asks the injected FileExistsHandler before replacing an existing local
 * file, and it returns without copying when any remote lookup gives null.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.core.CoreBundle
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.providers.getFileNodeLookingOnExtension
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.getFileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.util.IncorrectOperationException
import java.io.File
import java.nio.file.Files
import kotlin.io.path.createParentDirectories

class RemoteToLocalCopyStrategy(
  private val fileExistsHandler: FileExistsHandler,
) {
  suspend fun copyDirectory(remoteDirPath: JupyterRemotePath, newLocalDirName: String, localTargetDir: File) {
    val rootDir = getFileNodeLookingOnExtension(remoteDirPath) ?: return
    val children = rootDir.children ?: return

    val thisDir = localTargetDir.resolve(newLocalDirName).let {
      Files.createDirectories(it.toPath())
    }.toFile()
    children.forEach {
      if (!isChildInsideDir(it.name, thisDir)) {
        return@forEach
      }
      val newRemoteNode = remoteDirPath.resolve(it.name)
      if (it.isDirectory) {
        copyDirectory(newRemoteNode, it.name, thisDir)
      }
      else {
        copyFile(newRemoteNode, it.name, thisDir)
      }
    }
  }

  private fun isChildInsideDir(childName: String, dir: File): Boolean {
    val base = dir.toPath().toAbsolutePath().normalize()
    val child = base.resolve(childName).normalize()
    // Example: with base /tmp/out, the name "../x" normalizes to /tmp/x and fails startsWith. The
    // name "." normalizes to the base itself and is also rejected.
    return child != base && child.startsWith(base)
  }

  private fun isLocalFileExists(fileName: String, localTargetDir: File): Boolean {
    return localTargetDir.resolve(fileName).exists()
  }

  suspend fun copyFile(remoteFilePath: JupyterRemotePath, newLocalFileName: String, localTargetDir: File) {
    if (isLocalFileExists(newLocalFileName, localTargetDir)) {
      val existingLocalFile = localTargetDir.resolve(newLocalFileName)
      if (existingLocalFile.isDirectory) {
        // An existing directory under the target name is never overwritten: it raises an error
        // instead of asking the handler.
        throw IncorrectOperationException(CoreBundle.message("file.already.exists.error", existingLocalFile.absolutePath))
      }

      if (!fileExistsHandler.shouldOverwriteExistingFile(localTargetDir.name, newLocalFileName)) {
        return
      }
    }

    val fileContentsApi = getFileContentsApi(remoteFilePath) ?: return
    val remoteFile = fileContentsApi.getFileNode(remoteFilePath, true) ?: return
    val contentBytes = remoteFile.bytes ?: return

    val localFile = localTargetDir.resolve(newLocalFileName)
    // Creates any missing parent directories, which is needed when the name contains separators or
    // the target directory is absent.
    localFile.toPath().createParentDirectories()
    localFile.writeBytes(contentBytes)
  }
}
