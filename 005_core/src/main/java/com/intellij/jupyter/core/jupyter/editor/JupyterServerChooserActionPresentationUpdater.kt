/*
 * Extension point that lets plugins adjust the server chooser's presentation for a file before its
 * default text is computed. The companion runs registered extensions in list order and returns
 * Stop at the first one that stops, skipping the rest; an empty list yields Continue.
 */
package com.intellij.jupyter.core.jupyter.editor

import com.intellij.openapi.actionSystem.Presentation
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.vfs.VirtualFile

fun interface JupyterServerChooserActionPresentationUpdater {
  enum class Result(val shouldStop: Boolean) {
    Stop(true),
    Continue(false)
  }

  fun updatePresentation(presentation: Presentation, virtualFile: VirtualFile?): Result

  companion object {
    val EP_NAME: ExtensionPointName<JupyterServerChooserActionPresentationUpdater> = ExtensionPointName("com.intellij.jupyter.core.server.chooser.action.presentation.updater")

    fun updatePresentation(presentation: Presentation, virtualFile: VirtualFile?): Result {
      for (extension in EP_NAME.extensionList) {
        when (extension.updatePresentation(presentation, virtualFile)) {
          Result.Continue -> continue
          Result.Stop -> return Result.Stop
        }
      }
      return Result.Continue
    }
  }
}
