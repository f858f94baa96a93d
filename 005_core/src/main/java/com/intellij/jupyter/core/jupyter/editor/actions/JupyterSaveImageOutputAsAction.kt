/*
 * Saves an image output to a file in one of two ways, chosen in a dialog. One writes the original
 * base64 data decoded as it is. The other re-encodes the image the component currently holds in
 * the same format. The bytes then go to writeOutput under the name `output.<format>`.
 */
package com.intellij.jupyter.core.jupyter.editor.actions

import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.image.ImageComponentWrapper
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.ui.Messages

import java.io.ByteArrayOutputStream
import java.util.Base64

import javax.imageio.ImageIO

internal class JupyterSaveImageOutputAsAction : DumbAwareAction(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    super.update(e)
    // Visibility depends only on ORIGINAL_IMAGE. actionPerformed also needs IMAGE_COMPONENT and
    // returns silently without it.
    e.presentation.setEnabledAndVisible(e.getData(ImageComponentWrapper.ORIGINAL_IMAGE) != null)
  }

  override fun actionPerformed(e: AnActionEvent) {
    val imageComponent = e.getData(ImageComponentWrapper.IMAGE_COMPONENT) ?: return
    // ORIGINAL_IMAGE destructures into the image format and its base64-encoded data.
    val (format, encodedImageData) = e.getData(ImageComponentWrapper.ORIGINAL_IMAGE) ?: return

    val options = arrayOf(
      JupyterBundle.message("notebook.save.output.option.original"),
      JupyterBundle.message("notebook.save.output.option.as.displayed"),
    )

    // The option order sets the meaning of the result: index 0 is the original, index 1 is as
    // displayed. The original is also the preselected choice.
    val choice = Messages.showChooseDialog(
      e.project,
      JupyterBundle.message("notebook.save.output.option.text"),
      JupyterBundle.message("notebook.save.output.title"),
      null,
      options,
      options[0],
    )

    // -1 means no option was chosen, so nothing is saved.
    if (choice == -1) return

    val imageData = when (choice) {
      // The MIME decoder accepts base64 text that contains line breaks.
      0 -> Base64.getMimeDecoder().decode(encodedImageData) // as is
      1 -> {
        val scaledImage = imageComponent.image ?: return

        ByteArrayOutputStream().apply {
          // Here the image is encoded again in the original format, so the file reflects the image
          // the component holds rather than the stored bytes.
          ImageIO.write(scaledImage, format, this)
        }.toByteArray()
      }
      else -> return
    }

    writeOutput(e, imageData, "output.$format")
  }
}
