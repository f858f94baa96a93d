/*
 * Works out the path a Jupyter server should be given for a notebook file. calculateNotebookPath
 * asks each registered extension in order and takes the first non-null answer. If no extension
 * answers, Default is used. Default tries the path under a local server root first, then the path
 * under the file's module content root, and finally the bare file name.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

import com.intellij.jupyter.core.jupyter.connections.JupyterConnectionParameters
import com.intellij.jupyter.core.jupyter.connections.execution.core.JupyterServer
import com.intellij.openapi.application.runReadAction
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.module.ModuleUtilCore
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectUtil
import com.intellij.openapi.util.io.NioPathUtil
import com.intellij.openapi.vfs.VfsUtilCore
import com.intellij.openapi.vfs.VirtualFile
import kotlin.io.path.relativeTo

/**
 * This function provides notebook path relative to Jupyter Server root.
 * E.g. file is under /tmp/notebook/project/foo.ipynb, Jupyter Server launched in /tmp/notebook folder,
 * so the correct path for the file will be project/foo.ipynb.
 */
interface NotebookPathProvider {

  /**
   * A null result lets calculateNotebookPath move on to the next registered provider and finally
   * to Default.
   */
  fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer, kernelName: String?): String?

  object Default : NotebookPathProvider {
    // Always returns a non-null String, because the chain ends with the file name.
    override fun getNotebookPath(project: Project, file: VirtualFile, server: JupyterServer, kernelName: String?): String {
      return calculateServerPath(server, file)
             ?: detectByModule(project, file)
             ?: file.name
    }

    // Only a Local server path is used; any other server path yields null. Path.startsWith
    // compares whole name elements, so with root /tmp/notebook the file /tmp/notebook2/a.ipynb
    // does not match and yields null.
    private fun calculateServerPath(server: JupyterServer, file: VirtualFile): String? {
      val serverPath = server.connectionParameters.serverPath
      val localPath = serverPath as? JupyterConnectionParameters.ServerPath.Local
      val serverRoot = localPath?.path ?: return null
      if (!file.toNioPath().startsWith(serverRoot)) {
        return null
      }
      return file.toNioPath()
        .relativeTo(serverRoot)
        .let(NioPathUtil::toCanonicalPath)
    }

    private fun detectByModule(project: Project, file: VirtualFile): String? {
      // The module lookup reads the project model and so runs inside a read action. If the file
      // belongs to no module, the file name is returned directly.
      val module = runReadAction { ModuleUtilCore.findModuleForFile(file, project) } ?: return file.name
      val contentRoots = ProjectUtil.getRootManager(module).contentRoots
      // With strict set to true, a content root equal to the file itself is not counted. The first
      // root that contains the file is used.
      val contentRoot = contentRoots.filter {
        VfsUtilCore.isAncestor(it, file, true)
      }.first()

      return VfsUtilCore.getRelativeLocation(file, contentRoot)
    }
  }

  companion object {
    /**
     * This id must match the extension point declared for plugins that supply their own providers.
     */
    val EP_NAME: ExtensionPointName<NotebookPathProvider> = ExtensionPointName.create("com.intellij.jupyter.core.jupyter.connections.execution.notebookPathProvider")

    /**
     * Extensions are asked in extension-list order, and the first non-null path wins. Default then
     * guarantees a non-null result.
     */
    fun calculateNotebookPath(project: Project, file: VirtualFile, server: JupyterServer, kernelName: String?): String {
      val externalPath = EP_NAME.extensionList.firstNotNullOfOrNull {
        it.getNotebookPath(project, file, server, kernelName)
      }
      return externalPath ?: Default.getNotebookPath(project, file, server, kernelName)
    }
  }
}
