/*
 * Hosts a markdown cell's input area as a single child view that is swapped between a rendered
 * HTML view inside a folding component and a plain text editor view. The swap follows the cell's
 * rendered flag, its cell folding and editor background changes. Every swap goes through
 * replaceCurrentComponent inside an update-manager batch. updateView, run on the EDT, hides the
 * lines of a folded heading section with a zero-size custom fold region and adds a clickable hint
 * below the cell. The fold region and hint are held in fields so that unfold and dispose can
 * remove them later. A mouse layer over the rendered view turns a double click on rendered
 * markdown into editing and any other click into a caret request.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.jupyter.core.editor.markdown.FoldAction
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.markdown.NotebookStructureElement
import com.intellij.jupyter.core.editor.markdown.UnfoldAction
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings
import com.intellij.jupyter.core.editor.settings.JupyterDSSettings.MarkdownRenderMode
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.helper.getMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.getCell
import com.intellij.notebooks.visualization.UpdateContext
import com.intellij.notebooks.visualization.ui.CustomFoldingEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.notebooks.visualization.ui.InputComponent
import com.intellij.notebooks.visualization.ui.TextEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.getUpdateManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import org.jetbrains.annotations.TestOnly
import java.awt.AWTEvent
import java.awt.Component
import java.awt.Cursor
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.SwingUtilities
import javax.swing.plaf.LayerUI
import kotlin.math.min

/**
 * Keeps at most one child view, read through getComponent, and remembers the fold region and hint
 * inlay made for a folded section.
 */
internal class MarkdownEditorCellViewComponent(
  private val editor: EditorImpl,
  private val cell: EditorCell,
  private val foldingEnabled: Boolean,
) : EditorCellViewComponent(), InputComponent {
  private val disposable: Disposable = Disposer.newDisposable()
  private var contributedPresentation: InlayPresentation? = null
  private var foldedRegion: FoldRegion? = null
  /**
   * Null when the cell lacks this extension; then no section listeners are registered and new
   * views are built as unfolded.
   */
  private val markdownEditorCell = cell.getExtension(MarkdownEditorCell::class)

  init {
    // The first child is always the rendered folding component; the rendered flag only takes
    // effect later, through its change listener.
    getUpdateManager(editor).update {
      replaceCurrentComponent(it) {
        createFoldingComponent()
      }
    }

    markdownEditorCell?.let { markdownEditorCell ->
      markdownEditorCell.sectionFolded.afterChange(this) { sectionFolded ->
        this.getComponent()?.let { updateView(it, markdownEditorCell.section, sectionFolded) }
      }

      markdownEditorCell.rendered.afterChange(this) {
        switchPresentation(it)
      }
    }
    // Only the rendered view is rebuilt on a background change, because updateInput leaves a text
    // view as it is.
    NotebookUtil.getNotebookAppearance(editor).editorBackgroundColor.afterChange(this) {
      getUpdateManager(editor).update {
        updateInput(it)
      }
    }
  }

  private fun getComponent(): EditorCellViewComponent? {
    return children.firstOrNull()
  }

  private fun updateView(component: EditorCellViewComponent, section: NotebookStructureElement.NotebookSection?, sectionFolded: Boolean) {
    runInEdt {
      // The folding branch runs only for a non-empty section; an empty or missing section is
      // neither folded nor unfolded here.
      if (sectionFolded) {
        if (section != null && section.isNotEmpty()) {
          getUpdateManager(editor).update {
            val lastElement = section.children.firstOrNull()?.first
            val firstElement = section.children.lastOrNull()?.last

            if (lastElement != null && firstElement != null) {
              val start = lastElement.interval.lines.first
              val finish = firstElement.interval.lines.last

              // The fold is queued into the update context, and foldedRegion is set only if the
              // folding model accepted the region and returned it non-null.
              it.addFoldingOperation { foldingModel ->
                // Invisible renderer: the folded section occupies no space
                val foldRegion = foldingModel.addCustomLinesFolding(start, finish, object : CustomFoldRegionRenderer {
                  override fun calcWidthInPixels(region: CustomFoldRegion): Int = 0

                  override fun calcHeightInPixels(region: CustomFoldRegion): Int = 0

                  override fun paint(region: CustomFoldRegion, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) = Unit
                })
                if (foldRegion != null) {
                  foldRegion.putUserData(NotebookCellInlayManager.FOLDING_MARKER_KEY, true)
                  this.foldedRegion = foldRegion
                }
              }

              // Dropping the old hint first keeps at most one hint below the cell when a folded
              // section is applied again, for example after the child is rebuilt.
              removeExistingHiddenCellHint()

              val factory = PresentationFactory(editor)
              val smallText = factory.smallText(
                JupyterBundle.message("jupyter.folding.cells.hidden", section.size))

              // A left click on the hint unfolds the section through the markdown cell extension
              // rather than through this view.
              val contributedPresentation = factory.onClick(
                factory.withCursorOnHover(smallText, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)),
                MouseButton.Left
              ) { _, _ ->
                markdownEditorCell?.section?.unfold()
              }
              this.contributedPresentation = contributedPresentation

              component.addInlayBelow(contributedPresentation)
            }
          }
        }
      }
      else {
        unfold()
      }

      // The gutter offers unfold while folded and fold while expanded, and shows no action when
      // folding is disabled or the cell heads no section.
      if (foldingEnabled && section != null) {
        if (sectionFolded) {
          this.cell.gutterAction = UnfoldAction(this.cell)
        }
        else {
          this.cell.gutterAction = FoldAction(this.cell)
        }
      }
      else {
        this.cell.gutterAction = null
      }
    }
  }

  fun unfold() {
    getUpdateManager(editor).update {
      removeHeadingFolding(it)
      removeExistingHiddenCellHint()
    }
  }

  /**
   * Removal is queued in ctx, but the field is cleared at once, so a second call before the queued
   * operation runs adds nothing.
   */
  fun removeHeadingFolding(ctx: UpdateContext) {
    foldedRegion?.let {
      ctx.addFoldingOperation { foldingModel ->
        removeExistingRegion(foldingModel, it)
      }
    }
    foldedRegion = null
  }

  private fun removeExistingHiddenCellHint() {
    // The hint is removed from whichever child is current when this runs.
    contributedPresentation?.let { getComponent()?.removeInlayBelow(it) }
    contributedPresentation = null
  }

  /**
   * The region is taken out of the folding model before it is disposed.
   */
  private fun removeExistingRegion(foldingModel: FoldingModelEx, foldRegion: FoldRegion) {
    foldingModel.removeFoldRegion(foldRegion)
    foldRegion.dispose()
  }

  /**
   * Only the heading fold is removed here; the hint inlay is left to the child view.
   */
  override fun dispose() {
    getUpdateManager(editor).update {
      removeHeadingFolding(it)
    }
    Disposer.dispose(disposable)
  }

  @TestOnly
  fun getComponentForTest(): JComponent? {
    return (this.getComponent() as? CustomFoldingEditorCellViewComponent)?.componentForTest
  }

  override fun calculateBounds(): Rectangle {
    // Falls back to an empty rectangle at the origin when there is no child.
    return getComponent()?.calculateBounds() ?: Rectangle(0, 0, 0, 0)
  }

  private fun createComponent(): Pair<JLayer<JComponent>, Disposable?> {
    // A blank source renders a placeholder message instead of empty output.
    val htmlSource = cell.source.get().ifBlank { JupyterBundle.message("markdown.empty.cell.placeholder") }
    val (htmlComponent, disposable) = createMarkdownRenderer(htmlSource, editor, cell.intervalPointer)
    val layer = JLayer(
      htmlComponent,
      object : LayerUI<JComponent>() {
        override fun installUI(c: JComponent) {
          super.installUI(c)
          (c as JLayer<*>).layerEventMask = AWTEvent.MOUSE_EVENT_MASK
        }

        override fun uninstallUI(c: JComponent) {
          super.uninstallUI(c)
          (c as JLayer<*>).layerEventMask = 0
        }

        override fun processMouseEvent(e: MouseEvent, l: JLayer<out JComponent>) {
          if (e.id == MouseEvent.MOUSE_CLICKED) {
            val point = SwingUtilities.convertPoint(e.source as Component, e.point, editor.contentComponent)
            val logicalPosition = editor.xyToLogicalPosition(point)

            getCell(editor, min(logicalPosition.line, editor.document.lineCount - 1))
            browserClicked(e.clickCount)
          }
        }
      })

    // Not opaque, so the editor paints behind the rendered view.
    layer.isOpaque = false
    return layer to disposable
  }

  private fun createMarkdownRenderer(htmlSource: String,
                                     editor: EditorImpl,
                                     intervalPointer: NotebookIntervalPointer): Pair<JComponent, Disposable?> {
    // Swing mode wraps the HTML pane in a borderless scroll pane and has nothing to dispose; the
    // web mode returns the component and disposable made by the web output API.
    return when (JupyterDSSettings.getInstance().markdownRenderMode) {
      MarkdownRenderMode.SWING -> {
        JBScrollPane(JupyterMarkdownHtmlPane(editor, htmlSource)).apply {
          this.border = BorderFactory.createEmptyBorder()
        } to null
      }
      MarkdownRenderMode.NOTEBOOK_CEF -> {
        // The web payload has the form {"text/markdown": [source]}, keyed by a fresh output id and
        // the cell's ordinal.
        val json = ObjectNode(JsonNodeFactory(false)).apply {
          putArray("text/markdown").apply {
            add(htmlSource)
          }
        }
        val api = JupyterWebOutputApi.getJupyterWebOutputApi(editor)

        JupyterWebOutputApi.getJupyterWebOutputApi(editor).createComponent(
          JupyterWebOutputInfo.Output(json.toString(), api.createOutputId(), intervalPointer.get()!!.ordinal, 0, false)
        )
      }
    }
  }

  fun switchPresentation(rendered: Boolean) {
    getUpdateManager(editor).update {
      if (rendered) {
        switchToRenderedPresentation(it)
      }
      else {
        switchToTextPresentation(it)
      }
    }
  }

  /**
   * Returns early when the rendered view is already shown; the return leaves only the runInEdt
   * lambda.
   */
  fun switchToRenderedPresentation(ctx: UpdateContext) {
    runInEdt {
      if (getComponent() is CustomFoldingEditorCellViewComponent)
        return@runInEdt

      replaceCurrentComponent(ctx) {
        createFoldingComponent()
      }
    }
  }

  fun switchToTextPresentation(ctx: UpdateContext) {
    runInEdt {
      // Same guard for the text view, so a repeated switch does not rebuild the editor.
      if (getComponent() is TextEditorCellViewComponent)
        return@runInEdt

      replaceCurrentComponent(ctx) {
        createTextComponent()
      }
    }
  }

  override fun updateInput(ctx: UpdateContext) {
    runInEdt {
      // A text view is not rebuilt on input updates.
      if (getComponent() is CustomFoldingEditorCellViewComponent) {
        replaceCurrentComponent(ctx) { createFoldingComponent() }
      }
    }
  }

  /**
   * The old child is removed before the new one is added, which keeps children at one element, and
   * the new child then applies the cell's folding through the context.
   */
  private fun <T : EditorCellViewComponent> replaceCurrentComponent(it: UpdateContext, componentFactory: () -> T): T {
    getComponent()?.let { remove(it) }

    val newComponent = componentFactory()
    add(newComponent)
    newComponent.updateCellFolding(it)

    return newComponent
  }

  private fun createTextComponent(): TextEditorCellViewComponent {
    val component = TextEditorCellViewComponent(editor, cell)

    // A missing extension or folded flag counts as unfolded.
    updateView(component, markdownEditorCell?.section, markdownEditorCell?.sectionFolded?.get() ?: false)

    return component
  }

  private fun createFoldingComponent(): CustomFoldingEditorCellViewComponent {
    val (renderer, disposable) = createComponent()
    val component = CustomFoldingEditorCellViewComponent(renderer, editor, cell)
    updateView(component, markdownEditorCell?.section, markdownEditorCell?.sectionFolded?.get() ?: false)

    // Ties the renderer's disposable to the new component, so rebuilding or removing the view also
    // disposes the web renderer.
    disposable?.let { Disposer.register(component, disposable) }

    return component
  }

  fun browserClicked(clickCount: Int) {
    // A double click on rendered markdown turns rendering off, enters edit mode and shows the
    // caret row; any other click only asks the cell for the caret.
    if (clickCount > 1 && cell.getMarkdownRendered()) {
      cell.setMarkdownRendered(false)
      editor.setMode(NotebookEditorMode.EDIT)
      editor.settings.isCaretRowShown = true
    }
    else {
      cell.requestCaret()
    }
  }

  override fun updateFolding(ctx: UpdateContext, folded: Boolean) {
    val currentComponent = getComponent()

    // When folded, the current text view is reused, or a bare text view replaces the rendered one,
    // and is folded. When unfolded, a rendered view is kept as is and anything else is rebuilt as
    // a rendered view.
    if (folded) {
      (currentComponent as? TextEditorCellViewComponent
       ?: replaceCurrentComponent(ctx) {
         TextEditorCellViewComponent(editor, cell)
       }).updateFolding(ctx, true)
    }
    else if (currentComponent is CustomFoldingEditorCellViewComponent) {
      // do nothing
    }
    else {
      replaceCurrentComponent(ctx) {
        createFoldingComponent()
      }
    }
  }

  override fun requestCaret() {
    val additionalLines = cell.interval.lines
    val offset = editor.document.getLineStartOffset(additionalLines.first + 1)
    editor.caretModel.moveToOffset(offset)
  }
}
