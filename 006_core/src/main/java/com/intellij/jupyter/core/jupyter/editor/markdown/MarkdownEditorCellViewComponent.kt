/*
 * Shows a notebook markdown cell either as editable text or as rendered markdown, and folds the
 * cells under its heading section. The class keeps one child view and swaps it through
 * switchPresentation and replaceCurrentComponent inside an update-manager batch, using either a
 * CustomFoldingEditorCellViewComponent around a rendered JLayer or a TextEditorCellViewComponent.
 * Listeners registered in init react to changes in the rendered flag, section folding, hover and
 * selection. Folding adds a zero-size custom fold region over the section's cell lines plus a
 * clickable hint inlay below the view, and unfolding removes both. After dispose,
 * switchPresentation does nothing.
 */
package com.intellij.jupyter.core.jupyter.editor.markdown

import com.fasterxml.jackson.databind.node.JsonNodeFactory
import com.fasterxml.jackson.databind.node.ObjectNode
import com.intellij.codeInsight.hints.presentation.InlayPresentation
import com.intellij.codeInsight.hints.presentation.MouseButton
import com.intellij.codeInsight.hints.presentation.PresentationFactory
import com.intellij.icons.AllIcons
import com.intellij.jupyter.core.editor.markdown.MarkdownEditorCell
import com.intellij.jupyter.core.editor.markdown.NotebookStructureElement
import com.intellij.jupyter.core.editor.settings.JupyterDSettingsMarkdownRenderMode
import com.intellij.jupyter.core.editor.settings.JupyterSettings
import com.intellij.jupyter.core.jupyter.JupyterBundle
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputApi
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.JupyterWebOutputInfo
import com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs.offscreen.JupyterWebOutputPanel
import com.intellij.jupyter.core.jupyter.helper.getMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.setMarkdownRendered
import com.intellij.jupyter.core.jupyter.helper.toJupyterCell
import com.intellij.notebooks.ui.afterDistinctChange
import com.intellij.notebooks.ui.editor.actions.command.mode.NotebookEditorMode
import com.intellij.notebooks.ui.editor.actions.command.mode.setMode
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.notebooks.visualization.NotebookIntervalPointer
import com.intellij.notebooks.visualization.UpdateContext
import com.intellij.notebooks.visualization.ui.CustomFoldingEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.EditorCell
import com.intellij.notebooks.visualization.ui.EditorCellViewComponent
import com.intellij.notebooks.visualization.ui.InputComponent
import com.intellij.notebooks.visualization.ui.TextEditorCellViewComponent
import com.intellij.notebooks.visualization.ui.getNotebookEditor
import com.intellij.notebooks.visualization.ui.getUpdateManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.CustomFoldRegionRenderer
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.editor.markup.TextAttributes
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import com.intellij.util.concurrency.annotations.RequiresEdt
import java.awt.AWTEvent
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Graphics2D
import java.awt.Rectangle
import java.awt.event.MouseEvent
import java.awt.geom.Rectangle2D
import java.util.concurrent.atomic.AtomicBoolean
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.plaf.LayerUI
import org.jetbrains.annotations.TestOnly

class MarkdownEditorCellViewComponent(
  private val cell: EditorCell,
  private val foldingEnabled: Boolean,
) : EditorCellViewComponent(), InputComponent {

  /**
   * Set by dispose so that later switchPresentation calls, for example from listeners, return
   * without touching the views.
   */
  private val isDisposed = AtomicBoolean(false)
  private val editor: EditorImpl = cell.editor

  /**
   * Hint inlay added below the view while the section is folded, kept so it can be removed again.
   */
  private var contributedPresentation: InlayPresentation? = null

  /**
   * Fold region hiding the section's cells; it is removed only through removeHeadingFolding.
   */
  private var foldedRegion: FoldRegion? = null

  /**
   * Latest view built by createMarkdownRenderer; replaceCurrentComponent reads it before and after
   * building a new view to carry a web panel's size across.
   */
  private var renderedComponent: JComponent? = null
  private val markdownEditorCell: MarkdownEditorCell? = cell.getExtension<MarkdownEditorCell>()

  /**
   * Both actions look the extension up on each invocation instead of using the markdownEditorCell
   * field.
   */
  private val foldAction = DumbAwareAction.create(AllIcons.General.ChevronDown) {
    cell.getExtension<MarkdownEditorCell>()?.section?.fold()
  }
  private val unfoldAction = DumbAwareAction.create(AllIcons.General.ChevronRight) {
    cell.getExtension<MarkdownEditorCell>()?.section?.unfold()
  }

  /**
   * The view holds at most one child, because replaceCurrentComponent removes the old child before
   * adding the new one.
   */
  private val component: EditorCellViewComponent?
    get() = children.firstOrNull()

  companion object {
    // Gutter action used when the cell is selected or hovered but has no foldable section.
    val EMPTY_ACTION: DumbAwareAction = DumbAwareAction.create(AllIcons.Empty) {}
  }

  init {
    // Starts in the form the cell's rendered flag gives; switchPresentation falls back to text in
    // single-file diff mode.
    switchPresentation(markdownEditorCell?.rendered?.get() ?: true)

    // When the folded state changes, the current child is rebuilt with the folded region and hint,
    // or they are cleared.
    markdownEditorCell?.let { markdownCell ->
      markdownCell.sectionFolded.afterChange(this) { folded ->
        component?.let { component ->
          updateView(component, markdownCell.section, folded)
        }
      }
    }

    markdownEditorCell?.rendered?.afterChange(this) { rendered ->
      switchPresentation(rendered)
    }

    // Hover and selection only affect the gutter action, so a repeated value is not acted on.
    cell.isHovered.afterDistinctChange(this) {
      updateGutterAction()
    }

    cell.isSelected.afterDistinctChange(this) {
      updateGutterAction()
    }
  }

  /**
   * The flag is set first so any queued switchPresentation is skipped, then removal of the fold
   * region is queued.
   */
  override fun dispose() {
    isDisposed.set(true)
    renderedComponent = null
    editor.getUpdateManager().update { ctx ->
      removeHeadingFolding(ctx)
    }
  }

  /**
   * Precedence: a foldable section with folding enabled wins, then selection or hover, otherwise
   * the gutter action is cleared.
   */
  private fun updateGutterAction() {
    val section = markdownEditorCell?.section
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    when {
      foldingEnabled && section != null -> {
        if (folded) {
          cell.gutterAction.set(unfoldAction)
        }
        else {
          cell.gutterAction.set(foldAction)
        }
      }
      (cell.isSelected.get() || cell.isHovered.get()) -> {
        cell.gutterAction.set(EMPTY_ACTION)
      }
      else -> {
        cell.gutterAction.set(null)
      }
    }
  }

  /**
   * Removes the fold region and the hint inlay in one update batch.
   */
  fun unfold() {
    editor.getUpdateManager().update { ctx ->
      removeHeadingFolding(ctx)
      removeExistingHiddenCellHint()
    }

  }

  /**
   * The region is removed later by the context's folding operation, while the field is cleared at
   * once, so a second call does not queue the same region again.
   */
  fun removeHeadingFolding(ctx: UpdateContext) {
    foldedRegion?.let { r ->
      ctx.addFoldingOperation { model ->
        removeExistingRegion(model, r)
      }
    }
    foldedRegion = null

  }

  private fun removeExistingHiddenCellHint() {
    contributedPresentation?.let {
      component?.removeInlayBelow(it)
    }
    contributedPresentation = null
  }

  /**
   * The region is disposed after the model drops it.
   */
  private fun removeExistingRegion(model: FoldingModelEx, region: FoldRegion) {
    model.removeFoldRegion(region)
    region.dispose()
  }


  @get:TestOnly
  override val componentForTest: JComponent?
    get() = ((component as? CustomFoldingEditorCellViewComponent)?.componentForTest)

  /**
   * Without a child the bounds are an empty rectangle at the origin.
   */
  override fun calculateBounds(): Rectangle {
    return this.component?.calculateBounds() ?: Rectangle(0, 0, 0, 0)
  }

  /**
   * Forces a rebuild so the rendered view reflects the current source even if it is already shown;
   * a missing flag counts as text here, while init defaults it to rendered.
   */
  override fun updateInput(ctx: UpdateContext) {
    val rendered = markdownEditorCell?.rendered?.get() ?: false
    switchPresentation(rendered, true)
  }

  /**
   * Folding the cell itself switches to the text form and passes the fold on to it; unfolding asks
   * for the rendered form again.
   */
  override fun updateFolding(ctx: UpdateContext, folded: Boolean) {
    switchPresentation(!folded)
    if (folded) {
      (component as TextEditorCellViewComponent).updateFolding(ctx, true)
    }
  }

  /**
   * A double click on a rendered cell in a writable notebook turns it back into text and enters
   * edit mode. A single click, or any click in a read-only notebook, only moves the caret into the
   * input.
   */
  fun browserClicked(clickCount: Int) {
    if (clickCount > 1 && cell.getMarkdownRendered() && !cell.notebook.readOnly.get()) {
      cell.setMarkdownRendered(false)
      editor.setMode(NotebookEditorMode.EDIT)
      editor.settings.isCaretRowShown = true
      editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)

    }
    else {
      cell.view?.input?.requestCaret()
    }
  }

  override fun requestCaret() {
    val interval = cell.interval
    val startLine = interval.lines.first + 1
    val offset = editor.document.getLineStartOffset(startLine)
    editor.caretModel.moveToOffset(offset)
  }

  /**
   * A blank source is replaced by a placeholder message so the rendered view is not empty.
   */
  private fun createRenderedComponent(dimension: Dimension?): Pair<JLayer<JComponent>, Disposable?> {
    val source = cell.source.get()
    val markdownText = if (source.isBlank()) {
      JupyterBundle.message("markdown.empty.cell.placeholder")
    }
    else {
      source
    }
    val (rendered, disposable) = createMarkdownRenderer(markdownText, editor, cell.intervalPointer)
    renderedComponent = rendered
    if (dimension != null) {
      rendered.size = dimension
    }
    // The layer listens to mouse events so that clicks on the rendered content reach
    // browserClicked; uninstallUI clears the mask again.
    val layer = JLayer<JComponent>(rendered, object : LayerUI<JComponent>() {
      override fun installUI(c: JComponent) {
        super.installUI(c)
        (c as JLayer<*>).layerEventMask = AWTEvent.MOUSE_EVENT_MASK
      }

      override fun uninstallUI(c: JComponent) {
        super.uninstallUI(c)
        (c as JLayer<*>).layerEventMask = 0
      }

      // Only MOUSE_CLICKED is acted on; other mouse events are ignored here.
      override fun processMouseEvent(e: MouseEvent, l: JLayer<out JComponent>) {
        when (e.id) {
          MouseEvent.MOUSE_CLICKED -> browserClicked(e.clickCount)
        }
      }
    })
    layer.isOpaque = false
    return Pair(layer, disposable)
  }

  private fun createMarkdownRenderer(markdownText: String, editor: EditorImpl, intervalPointer: NotebookIntervalPointer): Pair<JComponent, Disposable?> {
    // The Swing mode returns no disposable. The CEF mode wraps the text as a text/markdown output
    // and builds a web component for it.
    return when (JupyterSettings.getInstance().markdownRenderMode) {
      JupyterDSettingsMarkdownRenderMode.SWING -> {
        JBScrollPane(JupyterMarkdownHtmlPane(editor, markdownText)).apply {
          border = BorderFactory.createEmptyBorder()
        } to null
      }
      JupyterDSettingsMarkdownRenderMode.NOTEBOOK_CEF -> {
        val nodeFactory = JsonNodeFactory(false)
        val data = ObjectNode(nodeFactory).apply {
          putArray("text/markdown").add(markdownText)
        }
        // Both this call and intervalPointer.get() throw if the pointer no longer resolves to a
        // cell.
        val jupyterCell = intervalPointer.toJupyterCell(editor)!!
        // The output id is the cell id with the suffix _0, and the cell's ordinal comes from the
        // interval.
        val outputInfo = JupyterWebOutputInfo.Output(data.toString(), "${jupyterCell.id}_0", intervalPointer.get()!!.ordinal, 0,
                                                     false, jupyterCell.id)
        JupyterWebOutputApi.get(editor).createComponent(outputInfo)
      }
    }
  }

  @RequiresEdt
  private fun switchPresentation(rendered: Boolean, forceRecreate: Boolean = false) {
    // Listeners can fire after dispose, so this stops them from creating new views.
    if (isDisposed.get()) return
    editor.getUpdateManager().update { ctx ->
      when {
        // Single-file diff mode always gets the text form, whatever the flag says.
        rendered && !editor.getNotebookEditor().singleFileDiffMode.get() -> {
          // Without forceRecreate an existing rendered view is kept as it is.
          if (!forceRecreate && component is CustomFoldingEditorCellViewComponent) {
            return@update
          }
          switchToRenderedPresentation(ctx)
        }
        else -> {
          switchToTextPresentation(ctx)
        }
      }
    }
  }

  private fun switchToRenderedPresentation(ctx: UpdateContext) {
    replaceCurrentComponent(ctx) { size -> createFoldingComponent(size) }

  }

  /**
   * A text view already in place is left untouched, which keeps its state.
   */
  private fun switchToTextPresentation(ctx: UpdateContext) {
    if (component is TextEditorCellViewComponent) {
      return
    }
    replaceCurrentComponent(ctx) { createTextComponent() }
  }

  /**
   * The old child is removed before the factory runs, and the factory may replace
   * renderedComponent, which is why the previous web panel is captured first.
   */
  private fun <T : EditorCellViewComponent> replaceCurrentComponent(ctx: UpdateContext, componentFactory: (Dimension?) -> T) {
    val prevFolding = component
    val prevRendered = renderedComponent as? JupyterWebOutputPanel
    prevFolding?.let { remove(it) }
    val newComponent = componentFactory(prevRendered?.size)
    val newRendered = renderedComponent as? JupyterWebOutputPanel
    if (newRendered != null && prevRendered != null) {
      // A new web panel starts at the old panel's preferred size when both views are web panels.
      newRendered.setNotInitializedSize(prevRendered.preferredSize)
    }
    add(newComponent)
    // Folding is applied only after the new view has been added.
    newComponent.updateCellFolding(ctx)
  }

  private fun createTextComponent(): TextEditorCellViewComponent {
    val component = TextEditorCellViewComponent(cell)
    val section = markdownEditorCell?.section
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    updateView(component, section, folded)
    return component
  }

  /**
   * The renderer's disposable is registered with the folding view so that both are released
   * together.
   */
  private fun createFoldingComponent(dimension: Dimension?): CustomFoldingEditorCellViewComponent {
    val (component, disposable) = createRenderedComponent(dimension)
    val foldingComponent = CustomFoldingEditorCellViewComponent(cell, component)
    val section = markdownEditorCell?.section
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    updateView(foldingComponent, section, folded)
    if (disposable != null) {
      Disposer.register(foldingComponent, disposable)
    }
    return foldingComponent
  }

  /**
   * Runs on the EDT, and the gutter action is recomputed at the end in every case.
   */
  private fun updateView(component: EditorCellViewComponent,
                         section: NotebookStructureElement.NotebookSection?,
                         sectionFolded: Boolean) {
    runInEdt {
      if (sectionFolded) {
        // An empty section folds nothing, but the gutter is still refreshed.
        if (section != null && section.isNotEmpty()) {
          editor.getUpdateManager().update { ctx ->
            val first = section.children.firstOrNull()?.first
            val last = section.children.lastOrNull()?.last
            if (first == null || last == null) {
              return@update
            }
            val startLine = first.interval.lines.first
            val endLine = last.interval.lines.last
            ctx.addFoldingOperation { model ->
              // The folded lines are hidden and nothing is drawn in their place
              val region = model.addCustomLinesFolding(startLine, endLine, object : CustomFoldRegionRenderer {
                override fun calcWidthInPixels(region: CustomFoldRegion): Int = 0

                override fun calcHeightInPixels(region: CustomFoldRegion): Int = 0

                override fun paint(region: CustomFoldRegion, g: Graphics2D, targetRegion: Rectangle2D, textAttributes: TextAttributes) = Unit
              })
              if (region != null) {
                // The marker key tags this region as a notebook folding region.
                region.putUserData(NotebookCellInlayManager.FOLDING_MARKER_KEY, true)
                this.foldedRegion = region
              }
            }
            // The previous hint is removed before the new one is added, so only one hint is
            // attached.
            removeExistingHiddenCellHint()

            val factory = PresentationFactory(editor)
            // The hint text includes section.size, the count shown in the message.
            val text = factory.smallText(JupyterBundle.message("jupyter.folding.cells.hidden", section.size))
            val mouseFriendlyText = factory.withCursorOnHover(text, Cursor.getPredefinedCursor(Cursor.HAND_CURSOR))
            // Clicking the hint asks the current section to unfold, with no further action here.
            val interactiveText = factory.onClick(mouseFriendlyText, MouseButton.Left) { _, _ ->
              markdownEditorCell?.section?.unfold()

            }

            contributedPresentation = interactiveText
            component.addInlayBelow(interactiveText)
          }
        }
      }
      else {
        // When not folded, the region and the hint are cleared.
        unfold()
      }
      updateGutterAction()
    }
  }


}
