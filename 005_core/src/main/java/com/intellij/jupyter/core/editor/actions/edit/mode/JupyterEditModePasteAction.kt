/*
 * Intercepts paste in notebook editors to turn a clipboard image into a cell attachment plus a
 * Markdown reference to it, and otherwise defers to the standard paste. execute calls
 * tryInsertImage first and runs the normal paste only when that returns false. tryInsertImage
 * requires a main Jupyter EditorImpl with a selected cell. It reads an image from the clipboard
 * and encodes it as Base64 PNG. It then stores it under a random name and inserts the link at the
 * primary caret inside a write command.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.codeInsight.editorActions.PasteHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.Producer
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType

@Suppress("unused")
class JupyterEditModePasteAction(originalAction: EditorActionHandler) : PasteHandler(originalAction) {
  override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    if (!tryInsertImage(editor)) {
      super.execute(editor, dataContext, producer)
    }
  }

  private fun tryInsertImage(editor: Editor): Boolean {
    // Only the main editor of a notebook takes part; other editor kinds, such as previews, paste
    // normally.
    if (editor !is EditorImpl || editor.editorKind != EditorKind.MAIN_EDITOR || !editor.isJupyter) return false

    val project = editor.project ?: return false

    val cellModel = editor.getCellSelectionModel() ?: return false
    // The attachment always goes to the primary selected cell of the selection model.
    val jupyterCell = cellModel.primarySelectedCell.toJupyterCell(editor) ?: return false

    // Get image from clipboard
    val bufferedImage: BufferedImage? = try {
      val transferable = CopyPasteManager.getInstance()

      // Image data is tried first; if it is absent, the first entry of a copied file list is read
      // with ImageIO, which gives null for files it cannot decode, so non-image files fall through
      // to normal paste.
      transferable.getContents<Image>(DataFlavor.imageFlavor)?.getBufferedImage()
      ?: transferable.getContents<List<*>>(DataFlavor.javaFileListFlavor)?.firstOrNull()?.let { (it as? File)?.let { file -> ImageIO.read(file) } }
    }
    catch (e: Exception) {
      // Clipboard or decoding failures are logged and treated as "no image", so the paste
      // continues as ordinary content.
      Logger.getInstance(JupyterEditModePasteAction::class.java).error(e)
      null
    }

    bufferedImage ?: return false

    // If it is not a MARKDOWN cell, notify user that they should use md-cell.
    if (jupyterCell.cellType != JupyterCellType.MARKDOWN) {
      JBPopupFactory
        .getInstance()
        .createMessage(JupyterBundle.message("notification.jupyter.trying.insert.image.not.in.md.cell"))
        .showInBestPositionFor(editor)
      // Returning false after the popup means the standard paste still runs as well.
      return false
    }

    // Save image to base64.
    val imageBase64 = bufferedImage.bufferedImageToBase64()

    // A fresh UUID gives each pasted image its own attachment name.
    val imageUUID = UUID.randomUUID().toString()

    jupyterCell.attachments.putAttachment("$imageUUID.png", MimeType.IMAGE_PNG, imageBase64)

    WriteCommandAction.writeCommandAction(project).run<Throwable> {
      // The link uses the same name stored above; the write command makes the insertion one
      // undoable step.
      editor.document.insertString(editor.caretModel.primaryCaret.offset, "![image.png](attachment:$imageUUID.png)")
    }

    return true
  }

  private fun Image.getBufferedImage(): BufferedImage {
    if (this is BufferedImage) return this

    // Images that are not already buffered are redrawn onto an ARGB buffer of the same size so
    // they can be PNG-encoded.
    val bufferedImage = BufferedImage(getWidth(null), getHeight(null), BufferedImage.TYPE_INT_ARGB)
    val graphics = bufferedImage.createGraphics()
    graphics.drawImage(this, 0, 0, null)
    graphics.dispose()

    return bufferedImage
  }

  private fun BufferedImage.bufferedImageToBase64(): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    // PNG output matches the ".png" name and IMAGE_PNG type used for the attachment.
    ImageIO.write(this, "png", byteArrayOutputStream)
    val imageBytes = byteArrayOutputStream.toByteArray()
    return Base64.getEncoder().encodeToString(imageBytes)
  }
}
