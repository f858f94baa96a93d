/*
 * Pastes a clipboard image into a Jupyter notebook's Markdown cell. The image becomes a base64 PNG
 * attachment of the cell, and a Markdown reference to it is inserted at the caret; in any other
 * case the standard paste runs. Control goes from execute to tryInsertImage. That method checks
 * the editor and the cell, then reads the clipboard through getBufferedImageFromCopyPasteManager.
 * Next getBufferedImage converts the image if needed, and bufferedImageToBase64 encodes it.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.codeInsight.editorActions.PasteHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.WriteCommandAction
import com.intellij.openapi.diagnostic.thisLogger
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorKind
import com.intellij.openapi.editor.actionSystem.EditorActionHandler
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.util.Producer
import com.intellij.util.system.OS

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

/**
 * The wrapped original handler stays reachable through super, so ordinary paste is still
 * available.
 */
class JupyterEditModePasteAction(originalAction: EditorActionHandler) : PasteHandler(originalAction) {
  override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    // tryInsertImage returns true only after it inserted an attachment reference. Every other
    // outcome, including an image over a non-Markdown cell, falls back to normal paste.
    if (!tryInsertImage(editor)) {
      super.execute(editor, dataContext, producer)
    }
  }

  /**
   * Only the first entry of a clipboard file list is considered. Any exception is logged and
   * turned into null, so the paste goes on as plain paste.
   */
  private fun getBufferedImageFromCopyPasteManager(): BufferedImage? {
    try {
      val cpm = CopyPasteManager.getInstance()

      // On macOS the file-list flavor is tried before the image flavor; on other systems the image
      // flavor is tried first.
      if (OS.CURRENT == OS.macOS) {
        // An empty list or a first element that is not a File gives null here.
        val javaFileList = cpm.getContents<List<*>>(DataFlavor.javaFileListFlavor)?.firstOrNull() as? File
        if (javaFileList != null) {
          val imageFile = ImageIO.read(javaFileList)
          // ImageIO.read returns null for files it cannot decode, which leads on to the image
          // flavor.
          if (imageFile != null) {
            return imageFile
          }
        }

        val image = cpm.getContents<Image>(DataFlavor.imageFlavor)
        return image?.let { getBufferedImage(it) }
      } else {
        val image = cpm.getContents<Image>(DataFlavor.imageFlavor)
        if (image != null) {
          return getBufferedImage(image)
        }

        val javaFileList = cpm.getContents<List<*>>(DataFlavor.javaFileListFlavor)?.firstOrNull() as? File

        return javaFileList?.let { ImageIO.read(javaFileList) }
      }
    } catch (e: Exception) {
      thisLogger().warn(e)
      return null
    }
  }

  private fun tryInsertImage(editor: Editor): Boolean {
    // Only the main editor of a Jupyter notebook qualifies; other editor kinds paste normally.
    if (editor is EditorImpl && editor.editorKind == EditorKind.MAIN_EDITOR && editor.isJupyter()) {
      val project = editor.project ?: return false
      val cellSelectionModel: NotebookCellSelectionModel = editor.getCellSelectionModel() ?: return false

      val cell: JupyterCell = cellSelectionModel.primarySelectedCell.toJupyterCell(editor) ?: return false
      // The clipboard is read only after the cell checks pass.
      val bufferedImage = getBufferedImageFromCopyPasteManager() ?: return false

      // The popup appears only when an image is present. Returning false still lets the normal
      // paste run.
      if (cell.cellTypeProvider.jupyterCellType != JupyterCellType.MARKDOWN) {
        JBPopupFactory.getInstance()
          .createMessage(JupyterBundle.message("notification.jupyter.trying.insert.image.not.in.md.cell"))
          .showInBestPositionFor(editor)
        return false
      }

      val base64Image = bufferedImageToBase64(bufferedImage)
      // A random name per paste stops repeated pastes from overwriting each other's attachments.
      val imageUUID = UUID.randomUUID().toString()

      // The key "<uuid>.png" must match the attachment: reference inserted below.
      cell.attachments.putAttachment("$imageUUID.png", MimeType.IMAGE_PNG, base64Image)

      // The document change runs inside a write command, as edits to the document require.
      WriteCommandAction.writeCommandAction(project).run<RuntimeException> {
        // The text goes in at the primary caret offset only; other carets and any selection are
        // left untouched.
        editor.getDocument().insertString(editor.getCaretModel().getPrimaryCaret().offset, "![image.png](attachment:$imageUUID.png)")
      }

      return true
    }

    return false
  }

  private fun getBufferedImage(image: Image): BufferedImage {
    if (image is BufferedImage) {
        return image
    }

    // TYPE_INT_ARGB keeps the alpha channel when the image is redrawn.
    val bufferedImage = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)
    val graphics = bufferedImage.createGraphics()

    graphics.drawImage(image, 0, 0, null)
    graphics.dispose()

    return bufferedImage
  }

  private fun bufferedImageToBase64(bufferedImage: BufferedImage): String {
    val outputStream = ByteArrayOutputStream()
    // PNG encoding matches the image/png MIME type and the .png attachment name.
    ImageIO.write(bufferedImage, "png", outputStream)
    val imageBytes = outputStream.toByteArray()
    return Base64.getEncoder().encodeToString(imageBytes)
  }
}
