package com.intellij.jupyter.split.common.editor

import com.intellij.openapi.editor.impl.EditorId
import com.intellij.platform.project.ProjectId
import fleet.rpc.RemoteApi
import fleet.rpc.Rpc

/**
 * RPC contract for the error output filters of the frontend: the backend, which has the Python
 * SDK, finds the package to install for an error and installs it.
 */
@Rpc
interface RemoteJupyterFiltersProviderApi : RemoteApi<Unit> {
  /**
   * Null when the error names no package that can be installed.
   */
  suspend fun getInstallablePackageName(projectId: ProjectId, editorId: EditorId, exceptionValue: String): String?

  /**
   * The point is in the editor component's coordinates, where the install balloon is shown.
   */
  suspend fun launchInstallPackageWithBalloonBackground(projectId: ProjectId, editorId: EditorId, packageName: String, point: SerializablePoint)
}
