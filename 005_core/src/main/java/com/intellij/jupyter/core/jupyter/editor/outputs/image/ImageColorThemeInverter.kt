/*
 * Decodes base64 image data from notebook outputs into a BufferedImage and may invert its colors
 * against the editor scheme's default foreground and background. The public overload decodes the
 * text and logs bad input before rethrowing. The private overload reads the image and picks
 * inversion from the requested invert type and the current theme.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.notebooks.visualization.r.inlays.components.ImageInverter
import com.intellij.openapi.editor.colors.EditorColorsManager
import com.intellij.openapi.util.text.StringUtil
import com.intellij.ui.JBColor
import org.jetbrains.annotations.ApiStatus
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.util.Base64
import javax.imageio.ImageIO

@ApiStatus.Internal
object ImageColorThemeInverter {

  /**
   * Checks the currently selected theme.
   */
  internal fun isDarkEditor(): Boolean {
    // All three must hold: the IDE look is not bright, the editor scheme is dark, and the Jupyter
    // invert setting is on.
    return !JBColor.isBright()
           && EditorColorsManager.getInstance().isDarkEditor
           && JupyterSettings.getInstance().invertImageOutputsUnderDarkTheme
  }

  fun invertImageIfNeeded(data: String, isJupyterSilent: Boolean = false, invertType: ImageInvertType = ImageInvertType.AUTO): BufferedImage {
    try {
      // The MIME decoder tolerates line breaks inside the base64 text; malformed input throws
      // IllegalArgumentException.
      val bytes = Base64.getMimeDecoder().decode(data)
      return invertImageIfNeeded(bytes, invertType)
    }
    catch (e: IllegalArgumentException) {
      // Silent-mode failures are only warned about, without the data.
      if (isJupyterSilent) {
        JupyterImageErrorLogger.logWarn("Attempt to decode image that is not valid base64 from jupyter silent mode")
      }
      else {
        // Logs at most 20 characters of the input, ending in an ellipsis.
        JupyterImageErrorLogger.logError(e, "Attempt to decode image that is not valid base64", StringUtil.shortenTextWithEllipsis(data, 20, 0))
      }
      // Rethrown so callers still see the failure after logging.
      throw e
    }

  }

  private fun invertImageIfNeeded(bytes: ByteArray, invertType: ImageInvertType = ImageInvertType.AUTO): BufferedImage {
    val editorScheme = EditorColorsManager.getInstance().globalScheme
    val colorInverter = ImageInverter(editorScheme.defaultForeground, editorScheme.defaultBackground)
    val image = ImageIO.read(ByteArrayInputStream(bytes))

    // FORCE_LIGHT never inverts and FORCE_DARK always does. AUTO inverts only when the editor
    // counts as dark and the inverter judges that this image needs it.
    val shouldInvert = when (invertType) {
      ImageInvertType.FORCE_LIGHT -> false
      ImageInvertType.FORCE_DARK -> true
      ImageInvertType.AUTO -> isDarkEditor() && colorInverter.shouldInvert(image)
    }

    return if (shouldInvert) colorInverter.invert(image) else image
  }
}
