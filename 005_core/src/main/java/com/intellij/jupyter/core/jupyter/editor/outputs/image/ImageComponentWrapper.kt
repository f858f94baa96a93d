/*
 * Shows one notebook image output lazily: the first time the panel is marked shown it puts up a
 * loading spinner, then a background coroutine builds the image from the output data through
 * ImageColorThemeInverter and swaps in an ImagePanel on the EDT, or an error label if that throws.
 * The loaded panel and the remembered editor darkness decide when the image is rebuilt, either on
 * a theme change seen in updateUI or on an explicit invertImage toggle. Preferred size follows the
 * output's declared size unless it is absent or the panel is maximized by double-click, in which
 * case the image is scaled to the editor width. The panel also publishes itself and the raw output
 * to the action system and copies the displayed image.
 */
package com.intellij.jupyter.core.jupyter.editor.outputs.image

import com.intellij.ide.CopyProvider
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterImageOutputComponentFactory
import com.intellij.jupyter.core.jupyter.editor.outputs.JupyterImageOutputDataKey
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.appBasedApi.scriptLoader.utils.launchBackground
import com.intellij.notebooks.visualization.outputs.NotebookLazyOutputComponent
import com.intellij.notebooks.visualization.outputs.NotebookOutputInlayShowable
import com.intellij.notebooks.visualization.r.inlays.ClipboardUtils
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.DataKey
import com.intellij.openapi.actionSystem.DataSink
import com.intellij.openapi.actionSystem.PlatformDataKeys
import com.intellij.openapi.actionSystem.UiDataProvider
import com.intellij.openapi.application.EDT
import com.intellij.openapi.util.SystemInfo
import com.intellij.ui.DoubleClickListener
import com.intellij.ui.dsl.builder.panel
import com.intellij.util.ui.AsyncProcessIcon
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.awt.BorderLayout
import java.awt.Cursor
import java.awt.Dimension
import java.awt.event.MouseEvent
import java.awt.image.BufferedImage
import java.util.Locale
import javax.swing.JLabel
import javax.swing.JPanel

/**
 * Wraps output image for Jupyter notebooks. When this component becomes shown - image component will be added and image itself will be loaded.
 *
 * @property output Output image file with data.
 * @property editorWidthProvider Function which returns editor width (required for scaling down the image, if it does not fit in cell editor).
 */
class ImageComponentWrapper(
  val output: JupyterImageOutputDataKey,
  private val editorWidthProvider: () -> Int,
) : JPanel(BorderLayout()), UiDataProvider, CopyProvider, NotebookOutputInlayShowable, NotebookLazyOutputComponent {
  /**
   * Null until a background load succeeds, and it stays null after a failure; ready, image,
   * copying and theme updates all key off it.
   */
  internal var imageComponent: ImagePanel? = null
  /**
   * Editor darkness that the displayed image was last built for; it stays null until the first
   * load succeeds, which makes invertImage a no-op before then.
   */
  internal var wasDarkEditor: Boolean? = null

  /**
   * Every real change, including back to false, calls initImage; initImage returns at once when an
   * image already exists.
   */
  override var shown: Boolean = false
    set(value) {
      if (field == value) return
      field = value
      initImage()
    }

  override val ready: Boolean
    get() = imageComponent != null

  /**
   * Fires a "maximized" property change with old and new values, then revalidates so
   * getPreferredSize is asked again.
   */
  var maximized = false
    set(value) {
      if (field == value) return
      val oldValue = field
      field = value
      firePropertyChange("maximized", oldValue, value)
      revalidate()
    }

  val image: BufferedImage?
    get() = imageComponent?.image

  init {
    isOpaque = false
  }

  private fun initImage() {
    if (imageComponent != null) return

    // The spinner is added before the background work starts, so something is visible while
    // decoding runs.
    add(panel {
      row {
        cell(AsyncProcessIcon("Loading"))
      }
    }, BorderLayout.CENTER)

    launchBackground {
      try {
        // Runs off the EDT; only the Swing changes below are switched back to it.
        val resultImage = ImageColorThemeInverter.invertImageIfNeeded(output.data)
        withContext(Dispatchers.EDT) {
          val imagePanel = ImagePanel().apply {
            isOpaque = false
            image = resultImage
            cursor = Cursor.getDefaultCursor()
          }
          imageComponent = imagePanel
          // Clears the spinner before the image panel takes the centre slot.
          removeAll()
          add(imagePanel, BorderLayout.CENTER)
          // Darkness recorded here is what updateUI later compares against.
          wasDarkEditor = ImageColorThemeInverter.isDarkEditor()

          // The listener is installed only after a successful load, so double-click maximizing
          // works only once an image is shown.
          object : DoubleClickListener() {
            override fun onDoubleClick(event: MouseEvent): Boolean {
              maximized = !maximized
              return true
            }
          }.installOn(this@ImageComponentWrapper)
        }
      }
      catch (e: Throwable) {
        withContext(Dispatchers.EDT) {
          // The spinner gives way to the failure's message; decode errors are already logged.
          removeAll()
          // Falls back to the exception's class name when it has no message.
          add(JLabel(e.message ?: e.javaClass.simpleName), BorderLayout.CENTER)
          revalidate()
          repaint()
        }
      }
    }
  }

  override fun updateUI() {
    super.updateUI()

    val isDarkEditor = ImageColorThemeInverter.isDarkEditor()

    // Before an image is loaded there is nothing to rebuild.
    if (imageComponent == null) return

    // Rebuilds only when darkness actually flips, not on every UI refresh.
    if (wasDarkEditor == isDarkEditor) return

    wasDarkEditor = isDarkEditor

    updateImage()
  }

  fun invertImage() {
    // Skip image update if it did not yet loaded
    if (wasDarkEditor == null) return

    // Toggles the stored darkness. For example, true gives FORCE_LIGHT and stores false, and the
    // next call gives FORCE_DARK and stores true.
    val isNewLight = wasDarkEditor!!
    wasDarkEditor = !isNewLight
    val updateType = if (isNewLight) {
      ImageInvertType.FORCE_LIGHT
    }
    else {
      ImageInvertType.FORCE_DARK
    }
    updateImage(updateType)
  }

  /**
   * Inverts image if it is needed depending on current color theme and invertType parameter.
   */
  private fun updateImage(invertType: ImageInvertType = ImageInvertType.AUTO) {
    launchBackground {
      // Always starts again from the original output data rather than the displayed image, so
      // repeated toggles never compound.
      val invertedImage = ImageColorThemeInverter.invertImageIfNeeded(output.data, invertType = invertType)

      withContext(Dispatchers.EDT) {
        imageComponent?.image = invertedImage
      }
    }
  }

  override fun uiDataSnapshot(sink: DataSink) {
    if (imageComponent != null) {
      // Published only after loading; the format name is lowercased, so a format named PNG gives
      // "png".
      sink[ORIGINAL_IMAGE] = output.imageFormat.name.lowercase(Locale.getDefault()) to output.data
    }
    // The copy provider is published even before loading; performCopy then does nothing.
    sink[PlatformDataKeys.COPY_PROVIDER] = this
    sink[IMAGE_COMPONENT] = this
  }

  override fun getPreferredSize(): Dimension {
    // Example: with maximized set, an editor width of 800 and a 1600x1200 image, the result is
    // 800x600. When not maximized and with no declared size, a 400x300 image stays 400x300, since
    // it is narrower than the editor.
    if (maximized || output.size == null) {
      // Before the image loads, the default size is raised to at least 1x1 on each side.
      val image = image ?: return super.getPreferredSize().run {
        Dimension(width.coerceAtLeast(1), height.coerceAtLeast(1))
      }
      val width = editorWidthProvider()
      // An editor width of 0 falls back to the image's own size.
      return if (width != 0 && (maximized || image.width >= width)) {
        Dimension(width, image.height * width / image.width)
      }
      else {
        Dimension(image.width, image.height)
      }
    }
    else {
      return Dimension(output.size.width, output.size.height)
    }
  }

  /**
   * Returns text for collapsed state of image outputs.
   */
  fun collapsedText(): String = when (val image = image) {
    // Dimensions are available only after loading; before that a fixed not-loaded message is
    // shown.
    null -> JupyterBundle.message("notebook.collapsed.image.output.not.loaded.text")
    else -> JupyterBundle.message("notebook.collapsed.image.output.text", image.width, image.height)
  }

  override fun performCopy(dataContext: DataContext) {
    val image = imageComponent?.image ?: return

    // On macOS the image is copied as PNG.
    if (SystemInfo.isMac) {
      ClipboardUtils.copyPngImageToClipboard(image)
    } else {
      ClipboardUtils.copyImageToClipboard(image)
    }
  }

  /**
   * Reported enabled even before loading; performCopy returns early in that case.
   */
  override fun isCopyEnabled(dataContext: DataContext): Boolean = true

  override fun isCopyVisible(dataContext: DataContext): Boolean = true

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.EDT

  companion object {
    /**
     * Both key names are prefixed with the factory's simple class name.
     */
    val ORIGINAL_IMAGE: DataKey<Pair<String, String>> = DataKey.create("${JupyterImageOutputComponentFactory::class.java.simpleName}.ORIGINAL_IMAGE")

    val IMAGE_COMPONENT: DataKey<ImageComponentWrapper> = DataKey.create("${JupyterImageOutputComponentFactory::class.java.simpleName}.IMAGE_COMPONENT")
  }
}
