/*
 * Serves two remote calls about Python exception output in an editor. The first works out which
 * package name, if any, an exception text suggests installing. The second starts installing that
 * package for the editor's Python SDK and anchors the progress balloon at a point in the editor.
 */
package com.intellij.jupyter.split.backend.py.editor

import com.intellij.jupyter.split.common.editor.RemoteJupyterFiltersProviderApi
import com.intellij.jupyter.split.common.editor.SerializablePoint
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.impl.findEditor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.platform.project.ProjectId
import com.intellij.platform.project.findProject
import com.intellij.ui.awt.RelativePoint
import com.jetbrains.python.packaging.management.ui.PythonPackageManagerUI
import com.jetbrains.python.packaging.management.ui.launchInstallPackageWithBalloonBackground
import com.jetbrains.python.run.filter.PythonInstallPackageFilter

object RemoteJupyterFiltersProviderImpl : RemoteJupyterFiltersProviderApi {
  override suspend fun getInstallablePackageName(
    projectId: ProjectId,
    editorId: EditorId,
    exceptionValue: String
  ): String? {
    val project = projectId.findProject()
    // A missing editor, or one that is not an EditorImpl, becomes null here and is still passed to
    // the filter. The install call below instead requires the editor.
    val editor = editorId.findEditorOrNull() as? EditorImpl
    // Only the second element of the filter's pair is returned, and a null pair yields null.
    return PythonInstallPackageFilter.getInstallablePackageName(project, editor, exceptionValue)?.second
  }

  override suspend fun launchInstallPackageWithBalloonBackground(
    projectId: ProjectId,
    editorId: EditorId,
    packageName: String,
    point: SerializablePoint
  ) {
    val project = projectId.findProject()
    val editor = editorId.findEditor() as EditorImpl
    // If no SDK is found for this project and editor, the call returns without installing
    // anything.
    val sdk = PythonInstallPackageFilter.getSdk(project, editor) ?: return
    // The serialized point is taken relative to the editor's component.
    val relativePoint = RelativePoint(editor.component, point)
    PythonPackageManagerUI.forSdk(project, sdk).launchInstallPackageWithBalloonBackground(packageName, relativePoint)
  }
}
