package com.intellij.jupyter.core.jupyter.remote.providers.strategy

import com.intellij.jupyter.core.jupyter.remote.providers.createRemoteDirectory
import com.intellij.jupyter.core.jupyter.remote.providers.exists.FileExistsHandler
import com.intellij.jupyter.core.jupyter.remote.vfs.file.JupyterContentSyncHelper
import com.intellij.notebooks.core.remote.JupyterRemotePath
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.openapi.vfs.VirtualFileManager

import java.nio.file.Files
import java.nio.file.Path
import kotlin.io.path.name

/**
 * Strategy for copying files and directories from a local file system to a remote Jupyter environment.
 *
 * @property fileExistsHandler Handler to manage the scenario when a file already exists in the remote target directory.
 */

class LocalToRemoteCopyStrategy(private val fileExistsHandler: FileExistsHandler) {

  /**
   * Copies a local file to a specified target directory in the remote Jupyter environment.
   *
   * @param localFilePath The path of the local file to be copied.
   * @param newRemoteFileName The name of the file to create in the remote target directory.
   * @param remoteTargetDir The target directory in the remote environment where the file will be copied.
   */
  suspend fun copyFile(localFilePath: Path, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    // Ensure we can proceed with the copy operation, considering potential file existence
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) {
      // The handler declined, so this file is left out with no error and nothing is reported to
      // the caller.
      return
    }

    // Resolve the path for the new file in the remote environment
    val remoteTargetFile = remoteTargetDir.resolve(newRemoteFileName)

    // Convert the local path to a VirtualFile for remote handling and upload to remote
    val sourceVirtualFile = getVirtualFile(localFilePath) ?: return
    JupyterContentSyncHelper.uploadFileToRemote(sourceVirtualFile, remoteTargetFile)
  }

  /**
   * Recursively copies a local directory and its contents to a specified target directory in the remote Jupyter environment.
   *
   * @param localDirPath The path of the local directory to be copied.
   * @param newRemoteDirName The name of the directory to create in the remote target directory.
   * @param remoteTargetDir The target directory in the remote environment where the directory will be copied.
   */
  suspend fun copyDirectory(localDirPath: Path, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
    // Resolve the path for the new directory in the remote environment and create it
    val remoteDirPath = remoteTargetDir.resolve(newRemoteDirName)
    // The remote directory is created before its children are copied, so an empty local directory
    // still produces a remote one.
    createRemoteDirectory(remoteDirPath)

    // The entries are collected into a list so the directory stream is closed before the
    // suspending copies run; only direct children are listed.
    val paths = Files.list(localDirPath).use { files -> files.toList() }
    paths.forEach { path ->
      when {
        Files.isDirectory(path) -> copyDirectory(path, path.name, remoteDirPath)
        // Entries that are neither directories nor regular files are ignored; each file goes
        // through its own existence check under its original name.
        Files.isRegularFile(path) -> copyFile(path, path.name, remoteDirPath)
      }
    }
  }

  /**
   * Converts a local path to a VirtualFile instance.
   *
   * @param path The path of the local file or directory.
   * @return The VirtualFile if found, or null if not found.
   */
  private fun getVirtualFile(path: Path): VirtualFile? {
    // A null result makes copyFile skip the file without reporting it.
    return VirtualFileManager.getInstance().findFileByNioPath(path)
  }
}
