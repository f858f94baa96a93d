/*
 * Adds a debugger-tree action that shows a Python debug value (a tensor, an ndarray, a PIL image
 * or a figure) as an image. update hides the action unless exactly one computed PyDebugValue is
 * selected, the registry flag is on, the licence is paid, and the type, dtype and shape checks
 * pass. perform starts a background job that asks the debugger to begin a chunked transfer, parses
 * the "id;size;dtype" reply, and pulls Base64 chunks by offset until the next offset is -1. The
 * joined bytes are decoded into a BufferedImage and shown on the EDT. A failed step opens a blank
 * error figure with an install link for Pillow or kaleido, or a red error label.
 */
package com.intellij.jupyter.py.pro.actions

import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.premium.JupyterLicence
import com.intellij.jupyter.py.pro.statistics.ShowAsImageCollector
import com.intellij.jupyter.py.pro.utils.defineFrameAccessorType
import com.intellij.jupyter.py.pro.utils.defineObjectType
import com.intellij.jupyter.py.pro.utils.getBufferedImageTypeString
import com.intellij.jupyter.py.utils.JupyterPyBundle
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.NlsContexts
import com.intellij.openapi.util.NlsSafe
import com.intellij.openapi.util.registry.Registry
import com.intellij.platform.ide.progress.withBackgroundProgress
import com.intellij.platform.util.progress.internalCurrentStepAsSequential
import com.intellij.python.scientific.PySciApplicationComponent
import com.intellij.python.scientific.PyScientificBundle
import com.intellij.python.scientific.figures.base.FigureUtil
import com.intellij.python.scientific.figures.image.ImageFigure
import com.intellij.python.scientific.utils.PlotsCoroutinesService
import com.intellij.scientific.tables.utils.launchBackground
import com.intellij.ui.JBColor
import com.intellij.ui.dsl.builder.RightGap
import com.intellij.ui.dsl.builder.panel
import com.intellij.xdebugger.impl.ui.tree.actions.XDebuggerTreeActionBase
import com.intellij.xdebugger.impl.ui.tree.nodes.XValueNodeImpl
import com.jetbrains.python.PyBundle
import com.jetbrains.python.debugger.PyDebugValue
import com.jetbrains.python.debugger.pydev.tables.PyDevImageCommandParameters
import com.jetbrains.python.sdk.getPythonSdk
import com.jetbrains.python.sdk.isReadOnly
import com.jetbrains.python.tables.TableCommandType
import java.awt.image.BufferedImage
import java.util.Base64
import javax.swing.JComponent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.jetbrains.annotations.Nls
import org.jetbrains.annotations.NotNull
import org.jetbrains.annotations.Nullable

open class JupyterShowAsImageAction : XDebuggerTreeActionBase(), DumbAware, ActionRemoteBehaviorSpecification.Frontend {

  /**
   * Update checks run on a background thread, so they read node state without needing the EDT.
   */
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  /**
   * Returns silently when the event, project or node is missing, when the value is not a
   * PyDebugValue or when it is not computed yet; otherwise it starts the load and logs statistics.
   */
  override fun perform(node: XValueNodeImpl?, nodeName: String, e: AnActionEvent?) {
    e ?: return
    val project = e.project ?: return
    node ?: return
    val debugValue = node.valueContainer as? PyDebugValue ?: return
    if (!node.isComputed) {
      return
    }
    val objectType = defineObjectType(debugValue)
    // The call place is the frame accessor type string plus "Popup" for the tree popup, or plus
    // "Button" for any other place.
    val actionCallPlace = when (e.place) {
      "XDebuggerTreePopup" -> defineFrameAccessorType(debugValue.frameAccessor.toString()) + "Popup"
      else -> defineFrameAccessorType(debugValue.frameAccessor.toString()) + "Button"
    }

    // Loading runs in a background coroutine, so the invocation is logged at once, before the
    // image arrives.
    launchBackground { computeAndOpenImage(debugValue, project) }

    ShowAsImageCollector.logShowAsImageInvoked(actionCallPlace, objectType)
  }

  override fun update(e: AnActionEvent) {
    val selectedNodes = getSelectedNodes((e.dataContext))
    val showViewAsImage = Registry.`is`("actions.show.as.image.visibility")
    if (selectedNodes.size != 1 || !showViewAsImage) {
      e.presentation.isVisible = false
      return
    }
    // The single selected node is treated as an XValueNodeImpl.
    val node = selectedNodes[0] as XValueNodeImpl
    val debugValue = node.valueContainer
    if (JupyterLicence.isUnpaidVersion()
        || debugValue !is PyDebugValue
        || !node.isComputed
    ) {
      e.presentation.isVisible = false
      return
    }
    checkAndEnableVisibility(e, debugValue)
    return
  }

  /**
   * Visibility depends on the Python type name: tensor and ndarray types need a numeric dtype and
   * an image-like shape, PIL image and Figure types are always shown, and any other type is
   * hidden. For example, an ndarray of "float32" with shape "(28, 28)" is shown, while shape "(28,
   * 28, 5)" is hidden.
   */
  protected fun checkAndEnableVisibility(e: AnActionEvent, debugValue: PyDebugValue) {
    when (debugValue.type) {
      "Tensor", "ResourceVariable", "SparseTensor", "ndarray", "EagerTensor" -> {
        val shape = extractShape(debugValue)
        val dataType = debugValue.arrayElementType ?: ""
        e.presentation.isVisible = isConvertibleArrayDataType(dataType) && isConvertibleArrayShape(shape)
      }
      "JpegImageFile", "PngImageFile", "Image", "Figure" -> e.presentation.isVisible = true
      else -> e.presentation.isVisible = false
    }
  }

  /**
   * Each stage returns null after reporting its own error, so a null ends the progress task
   * without decoding.
   */
  internal suspend fun computeAndOpenImage(debugValue: PyDebugValue, project: Project) {
    val loadingMessage = PyBundle.message("debugger.data.view.loading.image")

    withBackgroundProgress(project, loadingMessage) {
      val startResult = processStartChunk(debugValue, project) ?: return@withBackgroundProgress
      val result = parseStartResult(startResult, project) ?: return@withBackgroundProgress

      val imageBytes = loadImageChunks(debugValue, result.imageId, result.totalSize, project)
      if (imageBytes == null) {
        return@withBackgroundProgress
      }

      val computedImageResult = processImageBytes(imageBytes)
      handleComputedResult(computedImageResult, project, result.dataType)
    }
  }

  /**
   * A null reply or one starting with "Error" opens the error figure, and the Pillow and kaleido
   * install hints are chosen by searching the reply text.
   */
  private fun processStartChunk(debugValue: PyDebugValue, project: Project): String? {
    val startResult = debugValue.frameAccessor.execTableImageCommand(debugValue.name, TableCommandType.IMAGE_START_CHUNK_LOAD, null)?.trim()

    if (startResult == null || startResult.startsWith("Error")) {
      showError(
        project,
        startResult ?: "Failed to start image chunk load",
        startResult?.contains("Pillow") == true,
        startResult?.contains("kaleido") == true
      )
      return null
    }
    return startResult
  }

  private fun parseStartResult(startResult: String, project: Project): StartChunkLoadResult? {
    // The reply must have at least three ";"-separated fields, and extra fields are ignored;
    // "img1;20000;uint8" gives id "img1", size 20000 and dtype "uint8".
    val (imageId, totalSizeStr, dataType) = startResult.split(";")
    val totalSize = totalSizeStr.toIntOrNull()
    if (totalSize == null) {
      showError(project, JupyterPyBundle.message("debug.panel.image.chunk.load.failed.invalid.total.size", totalSizeStr), false, false)
      return null
    }
    return StartChunkLoadResult(imageId, totalSize, dataType)
  }


  /**
   * Each iteration asks for the chunk at currentOffset, and the reply supplies the next offset; -1
   * ends the loop.
   */
  private suspend fun loadImageChunks(debugValue: PyDebugValue, imageId: String, totalSize: Int, project: Project): ByteArray? {
    val imageBytes = mutableListOf<Byte>()

    var currentOffset = 0
    var hasError = false
    // Ceiling division: a totalSize of 20000 gives (20000 + 8191) / 8192 = 3 chunks, which sets
    // the progress step count and the "n of m" message.
    val totalChunks = (totalSize + CHUNK_SIZE - 1) / CHUNK_SIZE

    return internalCurrentStepAsSequential(totalChunks).use { handle ->
      val progressReporter = handle.reporter
      while (currentOffset != -1 && !hasError) {
        // The chunk number shown is currentOffset / CHUNK_SIZE + 1, so offset 16384 is reported as
        // chunk 3.
        val loadingChunkMessage = PyScientificBundle.message("debugger.data.view.loading.image.chunk", currentOffset / CHUNK_SIZE + 1,
                                                             totalChunks)
        progressReporter.itemStep(loadingChunkMessage) {
          val chunkResult = loadChunk(debugValue, imageId, currentOffset)
          if (chunkResult == null) {
            showError(project, JupyterPyBundle.message("label.chunk.loading.failed"), false, false)
            // return@itemStep only leaves the step lambda; hasError is what stops the while loop.
            hasError = true
            return@itemStep
          }
          val (chunkBytes, nextOffset) = chunkResult
          imageBytes.addAll(chunkBytes)
          currentOffset = nextOffset
        }
      }

      // If any chunk fails, the bytes already collected are discarded.
      if (hasError) null else imageBytes.toByteArray()
    }
  }

  /**
   * The reply has the form "base64;nextOffset". A next offset that cannot be parsed becomes -1,
   * which ends the loop in loadImageChunks. The MIME decoder accepts Base64 text that contains
   * line breaks.
   */
  private fun loadChunk(debugValue: PyDebugValue, imageId: String, offset: Int): Pair<List<Byte>, Int>? {
    val chunkResult =
      debugValue.frameAccessor.execTableImageCommand(debugValue.name, TableCommandType.IMAGE_CHUNK_LOAD,
                                                     PyDevImageCommandParameters(offset, imageId)) ?: return null
    val (chunk, nextOffsetStr) = chunkResult.split(";")
    val nextOffset = nextOffsetStr.trim().toIntOrNull() ?: -1
    return Base64.getMimeDecoder().decode(chunk).toList() to nextOffset
  }

  /**
   * Decode failures are not rethrown. They produce a blank 200x200 ARGB image that carries the
   * exception message and the Pillow and kaleido hints.
   */
  private fun processImageBytes(imageBytes: ByteArray): ComputedImageResult =
    try {
      val image = FigureUtil.fromRawBytes(imageBytes)
      ComputedImageResult(image, "", false, false)
    }
    catch (e: Exception) {
      val image = BufferedImage(DEFAULT_WIDTH, DEFAULT_HEIGHT, BufferedImage.TYPE_INT_ARGB)
      ComputedImageResult(image, e.message ?: "Error processing image", e.message?.contains("Pillow") == true,
                          e.message?.contains("kaleido") == true)
    }

  /**
   * An empty errorMessage means success, and only then are the image type and size logged. The
   * install or error panel is built only on error and only while the Pillow suggestion setting is
   * on. The figure itself is opened on the EDT.
   */
  private suspend fun handleComputedResult(result: ComputedImageResult, project: Project, dataType: String) {
    if (result.errorMessage.isEmpty()) {
      ShowAsImageCollector.logOpenedImageInfo(getBufferedImageTypeString(result.image.type), result.image.width, result.image.height)
    }

    val additionalPanel = if (result.errorMessage.isNotEmpty() &&
                              PySciApplicationComponent.getInstance().isSuggestInstallPillow
    ) {
      createAdditionalPanel(project, result.errorMessage, result.shouldInstallPillow, result.shouldInstallKaleido)
    }
    else {
      null
    }

    withContext(Dispatchers.EDT, JupyterShowAsImageActionHandleComputedResultClosure2(result, project, additionalPanel, dataType))
  }

  /**
   * The error figure and its panel are built on the calling thread, then shown on the EDT through
   * the plots coroutine scope, so background callers can use this.
   */
  private fun showError(project: Project, @NlsContexts.Label errorMessage: String, shouldInstallPillow: Boolean, shouldInstallKaleido: Boolean) {
    val errorFigure = ImageFigure.createDefault(
      BufferedImage(DEFAULT_WIDTH, DEFAULT_HEIGHT, BufferedImage.TYPE_INT_ARGB), project,
      createAdditionalPanel(project, errorMessage, shouldInstallPillow, shouldInstallKaleido),
      true
    )

    PlotsCoroutinesService.Utils.scope.launch(Dispatchers.EDT, block = JupyterShowAsImageActionShowErrorClosure(project, errorFigure))
  }

  @Nullable
  protected fun createAdditionalPanel(@NotNull project: Project, @NlsContexts.Label @NotNull errorMessage: String,
                                      shouldInstallPillow: Boolean, shouldInstallKaleido: Boolean): JComponent? {
    // Without a Python SDK, or with a read-only one, this returns null, so the figure gets no
    // panel and not even the error label.
    val pythonSdk = project.getPythonSdk()
    if (pythonSdk == null || pythonSdk.isReadOnly()) {
      return null
    }
    val component: JComponent
    // Pillow takes precedence over kaleido when both flags are set.
    if (shouldInstallPillow) {
      val installLinkText = PyScientificBundle.message("link.label.install.pillow.link")
      val installLabelText = PyScientificBundle.message("label.install.pillow.to.use.debug.image.view")
      component = createInstallationPanel(project, "pillow", installLinkText, installLabelText) {
        PySciApplicationComponent.getInstance().setSuggestInstallPillow(false)
      }
    }
    else if (shouldInstallKaleido) {
      val installLinkText = PyScientificBundle.message("link.label.install.kaleido.link")
      val installLabelText = PyScientificBundle.message("label.install.kaleido.to.use.debug.image.view")
      component = createInstallationPanel(project, "kaleido", installLinkText, installLabelText) {
        PySciApplicationComponent.getInstance().setSuggestInstallKaleido(false)
      }
    }
    else {
      component = createErrorPanel(errorMessage)
    }
    return component
  }

  /**
   * One row holds a link with an info icon that launches the package installation in the plots
   * scope, the explanatory label, and a "don't show again" link that runs the callback and then
   * hides the row.
   */
  private fun createInstallationPanel(project: Project,
                                      packageName: String,
                                      @NlsContexts.LinkLabel installLinkText: String,
                                      @Nls installLabelText: String,
                                      onDontShowAgain: () -> Unit): JComponent {
    return panel {
      row {
        link(installLinkText) {
          PlotsCoroutinesService.Utils.scope.launch(block = JupyterShowAsImageActionCreateInstallationPanelClosure1x1x1x1(project, packageName, this@row))
        }.gap(RightGap.SMALL).applyToComponent {
          this.icon = AllIcons.General.Information
        }
        label(installLabelText).gap(RightGap.SMALL)
        link(PyScientificBundle.message("action.dont.show.again")) {
          onDontShowAgain()
          visible(false)
        }
      }
    }
  }

  private fun createErrorPanel(@NlsContexts.Label errorMessage: String): JComponent {
    return panel {
      row {
        label(errorMessage).applyToComponent {
          foreground = JBColor.RED
        }
      }
    }
  }

  /**
   * Parses shape text such as "(28, 28, 3)" into [28, 28, 3]. Parts that are not integers are
   * dropped, so "(5,)" gives [5], and a null shape gives an empty array.
   */
  private fun extractShape(debugValue: PyDebugValue): IntArray {
    val shape = debugValue.shape ?: ""
    return shape.removeSurrounding("(", ")")
      .split(",")
      .mapNotNull { it.trim().toIntOrNull() }
      .toIntArray()
  }

  /**
   * Substring matching, so "uint8", "int64", "float32" and "bool" pass, while "complex128" and
   * "object" fail.
   */
  private fun isConvertibleArrayDataType(dataType: String): Boolean {
    return dataType.isNotEmpty() && (dataType.contains("float") || dataType.contains("bool") || dataType.contains("int"))
  }

  /**
   * 1-D and 2-D shapes of any size pass. A 3-D shape passes only with a last dimension of 1, 3 or
   * 4, so (64, 64, 3) passes and (3, 64, 64) does not.
   */
  private fun isConvertibleArrayShape(shape: IntArray): Boolean {
    if (shape.isEmpty()) return false
    return when (shape.size) {
      1, 2 -> true
      3 -> shape[2] == 3 || shape[2] == 4 || shape[2] == 1
      else -> false
    }
  }

  /**
   * Parsed fields of the start-chunk reply; dataType is passed on to the figure shown on the EDT.
   */
  data class StartChunkLoadResult(
    val imageId: String,
    val totalSize: Int,
    val dataType: String,
  )

  /**
   * The decoded image or a blank placeholder; an empty errorMessage marks success.
   */
  data class ComputedImageResult(
    val image: BufferedImage,
    @NlsSafe
    val errorMessage: String,
    val shouldInstallPillow: Boolean,
    val shouldInstallKaleido: Boolean,
  )

  companion object {
    /**
     * Size of the blank placeholder image used on failure.
     */
    const val DEFAULT_WIDTH: Int = 200
    const val DEFAULT_HEIGHT: Int = 200
    /**
     * 8 KiB per chunk, used only to count chunks and number them in the progress messages.
     */
    const val CHUNK_SIZE: Int = 8 * 1024
  }
}
