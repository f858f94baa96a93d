/*
 * Lists the raster image output formats, each paired with its MIME type.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs

import com.intellij.jupyter.core.jupyter.nbformat.MimeType

enum class JupyterOutputImageFormats(val mimeType: MimeType) {
  PNG(MimeType.IMAGE_PNG),
  JPEG(MimeType.IMAGE_JPG)
}
