/*
 * Intercepts paste in the main Jupyter notebook editor so that an image on the clipboard can go
 * into a markdown cell. The image comes either directly from the clipboard or from the first file
 * of a copied file list. It is PNG-encoded to base64 and stored as a cell attachment under a
 * random UUID name, and a markdown reference to it is inserted at the caret. When any of these
 * steps declines, the inherited paste runs instead.
 */
package com.intellij.jupyter.core.editor.actions.edit.mode

import com.intellij.codeInsight.editorActions.PasteHandler
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.helper.isJupyter
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.jupyter.core.jupyter.nbformat.MimeType
import com.intellij.jupyter.core.jupyter.nbformat.JupyterAttachments
import com.intellij.jupyter.core.jupyter.nbformat.JupyterCellBase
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
import com.intellij.util.system.OS
import org.jetbrains.plugins.notebooks.psi.jupyter.nbformat.JupyterCellType
import java.awt.Image
import java.awt.datatransfer.DataFlavor
import java.awt.datatransfer.Transferable
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.Base64
import java.util.UUID
import javax.imageio.ImageIO

class JupyterEditModePasteAction(originalAction: EditorActionHandler) : PasteHandler(originalAction) {
  /**
   * Image insertion is tried first, and the normal paste runs only when it returns false. So a
   * non-markdown cell with an image on the clipboard still gets the default paste after the popup.
   */
  override fun execute(editor: Editor, dataContext: DataContext, producer: Producer<out Transferable>?) {
    if (!tryInsertImage(editor)) {
      super.execute(editor, dataContext, producer)
    }
  }

  /**
   * Returns null when no image can be obtained. Any exception from clipboard access or decoding is
   * logged as a warning and turned into null, so paste falls back to the default behaviour.
   */
  private fun getBufferedImageFromCopyPasteManager(): BufferedImage? {
    return try {
      val copyPasteManager = CopyPasteManager.getInstance()
      // On macOS a copied file is checked before the image flavor; elsewhere the image flavor comes first
      if (OS.CURRENT == OS.macOS) {
        readImageFromFileList(copyPasteManager)
        ?: (copyPasteManager.getContents(DataFlavor.imageFlavor) as? Image)?.let {
          getBufferedImage(it)
        }
      }
      else {
        (copyPasteManager.getContents(DataFlavor.imageFlavor) as? Image)?.let {
          getBufferedImage(it)
        }
        ?: readImageFromFileList(copyPasteManager)
      }
    }
    catch (e: Exception) {
      Logger.getInstance(JupyterEditModePasteAction::class.java).warn(e)
      null
    }
  }

  /**
   * Only the first entry of a copied file list is tried. ImageIO.read returns null when no
   * registered reader understands that file.
   */
  private fun readImageFromFileList(copyPasteManager: CopyPasteManager): BufferedImage? {
    val fileList: List<*> = copyPasteManager.getContents(DataFlavor.javaFileListFlavor) ?: return null
    val image = fileList.firstOrNull() as? File ?: return null
    return ImageIO.read(image)
  }

  /**
   * Returns true only when the image was attached and referenced. If the editor is not an
   * EditorImpl main editor for a Jupyter file, or the project, selection model or Jupyter cell is
   * missing, it returns false.
   */
  private fun tryInsertImage(editor: Editor): Boolean {
    val currentEditor = editor
    if (currentEditor is EditorImpl && currentEditor.editorKind == EditorKind.MAIN_EDITOR && currentEditor.isJupyter) {
      val project = currentEditor.project ?: return false
      val selectionModel = currentEditor.getCellSelectionModel() ?: return false
      val selectedCell = selectionModel.primarySelectedCell.toJupyterCell(currentEditor) ?: return false

      // The clipboard is read only after all cell checks pass, so plain pastes outside notebooks
      // never decode images.
      val contentsToImage = getBufferedImageFromCopyPasteManager() ?: return false

      return if (selectedCell.cellType == JupyterCellType.MARKDOWN) {
        val base64Image = bufferedImageToBase64(contentsToImage)
        // A fresh UUID gives each pasted image a distinct attachment key. If the cell has no
        // attachments object yet, one is created in the cell JSON before the image is added.
        val imageUUID = UUID.randomUUID().toString()
        (selectedCell.attachments ?: JupyterAttachments((selectedCell as JupyterCellBase).json.putObject("attachments"))).putAttachment("$imageUUID.png", MimeType.IMAGE_PNG, base64Image)


        // The document edit runs inside a write command, as document changes require. The
        // reference goes only at the primary caret's offset.
        WriteCommandAction.writeCommandAction(project).run<Throwable> {
          editor.document
            .insertString(currentEditor.caretModel.primaryCaret.offset, "![image.png](attachment:$imageUUID.png)")
        }

        true
      }
      else {
        // A popup explains that images can only be inserted into markdown cells. Returning false
        // then lets the ordinary paste proceed.
        val factory = JBPopupFactory.getInstance()
        factory.createMessage(JupyterBundle.message("notification.jupyter.trying.insert.image.not.in.md.cell"))
          .showInBestPositionFor(currentEditor)
        false
      }
    }

    return false
  }

  /**
   * Images that are not already buffered are drawn onto a new ARGB canvas of the same size, so the
   * result can be written by ImageIO.
   */
  private fun getBufferedImage(image: Image): BufferedImage {
    if (image is BufferedImage) {
      return image
    }
    val bufferedImage = BufferedImage(image.getWidth(null), image.getHeight(null), BufferedImage.TYPE_INT_ARGB)
    val bGr = bufferedImage.createGraphics()
    bGr.drawImage(image, 0, 0, null)
    bGr.dispose()
    return bufferedImage
  }

  /**
   * Produces standard-alphabet base64 of the PNG bytes, with no line breaks.
   */
  private fun bufferedImageToBase64(bufferedImage: BufferedImage): String {
    val byteArrayOutputStream = ByteArrayOutputStream()
    ImageIO.write(bufferedImage, "png", byteArrayOutputStream)
    val imageBytes = byteArrayOutputStream.toByteArray()
    return Base64.getEncoder().encodeToString(imageBytes)
  }
}
