/*
 * Action that saves an image output to disk. It decodes the base64 image data held in the data
 * context and passes the bytes to writeOutput.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAwareAction

import java.util.Base64

class JupyterSaveImageOutputAsAction : DumbAwareAction() {
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Hidden when no image data is in context.
    e.presentation.setEnabledAndVisible(e.getData(ImageComponentWrapper.ORIGINAL_IMAGE) != null)
  }

  override fun actionPerformed(e: AnActionEvent) {
    // The data destructures into an image format and its base64 payload.
    val (format, base64image) = e.getData(ImageComponentWrapper.ORIGINAL_IMAGE) ?: return
    // The MIME decoder tolerates line breaks inside the base64 text.
    val bs = Base64.getMimeDecoder().decode(base64image)
    // A format of "png" gives the suggested name "output.png".
    writeOutput(e, bs, "output.$format")
  }
}
