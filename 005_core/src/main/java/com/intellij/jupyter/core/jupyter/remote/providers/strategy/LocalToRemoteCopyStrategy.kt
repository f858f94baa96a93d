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
import kotlin.jdk7.use

class LocalToRemoteCopyStrategy(private val fileExistsHandler: FileExistsHandler) {

  /**
   * Copies a local file to a remote server.
   *
   * @param localFilePath The absolute path of the local file.
   * @param newRemoteFileName name of the file to be located on target server
   * @param remoteTargetDir The directory where the file will be copied on the remote server.
   *
   * @see FileExistsHandler.canProceedWithRemoteFile for the default behavior when the remote file already exists.
   */
  suspend fun copyFile(localFilePath: Path, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath) {
    // A false answer skips this file quietly; a CopyingCancelException propagates and ends the
    // whole copy.
    if (!fileExistsHandler.canProceedWithRemoteFile(remoteTargetDir, newRemoteFileName)) return
    val remoteTargetFile = remoteTargetDir.resolve(newRemoteFileName)
    // A local file that the virtual file system cannot find is skipped without uploading.
    val virtualFile = getVirtualFile(localFilePath) ?: return
    JupyterContentSyncHelper.uploadFileToRemote(virtualFile, remoteTargetFile)
  }


  /**
   * Copies dir to a remote server
   *
   * @param localDirPath absolute path to local dir
   * @param newRemoteDirName name of the dir to be located on target server
   */
  suspend fun copyDirectory(localDirPath: Path, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
    val remoteDirPath = remoteTargetDir.resolve(newRemoteDirName)
    // The directory itself is never checked for conflicts; only the files inside it go through the
    // handler.
    createRemoteDirectory(remoteDirPath)
    // The listing is fully read, and its stream closed, before recursing.
    for (childPath in Files.list(localDirPath).use { it.toList() }) {
      // Entries that are neither directories nor regular files are skipped.
      if (Files.isDirectory(childPath)) copyDirectory(childPath, childPath.name, remoteDirPath)
      else if (Files.isRegularFile(childPath)) copyFile(childPath, childPath.name, remoteDirPath)
    }
  }

  private fun getVirtualFile(path: Path): VirtualFile? = VirtualFileManager.getInstance().findFileByNioPath(path)
}
