/*
 * Shared base for remote-to-remote copies: copyDirectory mirrors a remote tree under a target
 * directory and leaves each leaf's transfer to the subclass's copyFile.
 */
package com.intellij.jupyter.py.ui.remote.providers

import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.DirectoryModel
import com.intellij.jupyter.core.jupyter.connections.filecontentsapi.LeafContentsApiModel
import com.intellij.notebooks.core.jupyter.JupyterRemotePath
import com.intellij.util.asSafely

internal sealed class RemoteToRemoteCopyStrategyBase(protected val fileExistsHandler: FileExistsHandler) {


    /**
     * Called once per leaf with its source path, its name and the already created target
     * directory.
     */
    abstract fun copyFile(remoteFilePath: JupyterRemotePath, newRemoteFileName: String, remoteTargetDir: JupyterRemotePath)


    fun copyDirectory(remoteDirPath: JupyterRemotePath, newRemoteDirName: String, remoteTargetDir: JupyterRemotePath) {
        // A source that is not a directory yields null here, so nothing is created or copied.
        val dirContents = getFileNodeLookingOnExtension(remoteDirPath).asSafely<DirectoryModel>()?.content

        if (dirContents != null) {
            // The directory is created before its children so that their copies have somewhere to
            // go.
            createRemoteDirectory(remoteTargetDir.resolve(newRemoteDirName))
        }


        if (dirContents != null) {
            for (child in dirContents) {
                // Each child keeps its own name under the renamed directory. For example, copying
                // /a as b into /t sends /a/x to /t/b/x.
                when (child) {
                    is DirectoryModel -> copyDirectory(remoteDirPath.resolve(child.name), child.name, remoteTargetDir.resolve(newRemoteDirName))
                    is LeafContentsApiModel -> copyFile(remoteDirPath.resolve(child.name), child.name, remoteTargetDir.resolve(newRemoteDirName))
                }
            }
        }
    }
}
