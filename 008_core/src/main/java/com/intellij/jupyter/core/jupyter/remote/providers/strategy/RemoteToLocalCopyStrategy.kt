/*
 * Copies a remote directory tree or a single remote file into the local file system. copyDirectory
 * looks up the remote node's children, creates the matching local directory, then recurses for
 * subdirectories and hands files to copyFile, so nested trees are rebuilt depth-first. copyFile
 * asks the FileExistsHandler before replacing an existing local file, fetches the full bytes
 * through the path's fileContentsApi and writes them. A missing remote node, contents API or
 * content ends that copy quietly with no error.
 */
package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.core.CoreBundle
import com.intellij.jupyter.core.jupyter.remote.providers.getFileNodeLookingOnExtension
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.utils.fileContentsApi
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.util.IncorrectOperationException
import java.io.File
import kotlin.io.path.createDirectories
import kotlin.io.path.createParentDirectories

internal class RemoteToLocalCopyStrategy(
  private val fileExistsHandler: FileExistsHandler,
) {

  suspend fun copyDirectory(remoteDirPath: JupyterRemotePath, newLocalDirName: String, localTargetDir: File) {
    val fileInfo = remoteDirPath.getFileNodeLookingOnExtension()
    // If the remote node can't be found or has no children list, nothing is created locally.
    val children = fileInfo?.children ?: return

    val localDir = localTargetDir.resolve(newLocalDirName).toPath().createDirectories().toFile()

    for (childFileInfo in children) {
      // Skips names that would not land strictly inside localDir: "." normalizes to localDir
      // itself and "../x" escapes it, so both fail isChildOf.
      if (!isChildOf(localDir, childFileInfo.name)) continue
      val remoteChildPath = remoteDirPath.resolve(childFileInfo.name)
      if (childFileInfo.isDirectory) {
        copyDirectory(remoteChildPath, childFileInfo.name, localDir)
      }
      else {
        copyFile(remoteChildPath, childFileInfo.name, localDir)
      }
    }
  }

  private fun isChildOf(dir: File, name: String): Boolean {
    val base = dir.toPath().toAbsolutePath().normalize()
    val target = base.resolve(name).normalize()
    return target != base && target.startsWith(base)
  }

  /**
   * Checks if local file exists
   */
  private fun isLocalFileExists(fileName: String, localTargetDir: File): Boolean {
    return localTargetDir.resolve(fileName).exists()
  }

  suspend fun copyFile(remoteFilePath: JupyterRemotePath, newLocalFileName: String, localTargetDir: File) {
    if (isLocalFileExists(newLocalFileName, localTargetDir)) {
      val existingFile = localTargetDir.resolve(newLocalFileName)
      if (existingFile.isDirectory) {
        // A directory occupying the target name is an error rather than an overwrite prompt.
        throw IncorrectOperationException(CoreBundle.message("file.already.exists.error", existingFile.absolutePath))
      }
      if (!fileExistsHandler.shouldOverwriteExistingFile(localTargetDir.name, newLocalFileName)) {
        // Declining leaves the existing local file untouched.
        return
      }
    }

    val fileContentBytes =
      remoteFilePath.fileContentsApi?.getFileNode(remoteFilePath, withFileContent = true)?.bytes ?: return

    val localFile = localTargetDir.resolve(newLocalFileName)
    localFile.toPath().createParentDirectories() // Make sure that all parent directories exist
    localFile.writeBytes(fileContentBytes)
  }
}
