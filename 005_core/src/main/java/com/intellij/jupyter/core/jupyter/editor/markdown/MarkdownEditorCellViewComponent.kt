/*
 * Shows a Markdown cell either as its editable text or as a rendered panel, and hides the cells of
 * its heading section while that section is folded. Exactly one child view is kept at a time.
 * switchPresentation replaces it through the editor's update manager on the EDT whenever the
 * cell's rendered flag changes. When the section is folded, updateView adds a custom line fold
 * over the section's cells and a clickable hint inlay below this cell, storing them in
 * foldedRegion and contributedPresentation so unfold can remove them. The gutter shows a chevron
 * that folds or unfolds the section.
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
import com.intellij.jupyter.core.jupyter.helper.markdownRendered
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
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.DumbAwareAction
import com.intellij.openapi.util.Disposer
import com.intellij.ui.components.JBScrollPane
import java.awt.AWTEvent
import java.awt.Cursor
import java.awt.Dimension
import java.awt.Rectangle
import java.awt.event.MouseEvent
import javax.swing.BorderFactory
import javax.swing.JComponent
import javax.swing.JLayer
import javax.swing.plaf.LayerUI
import org.jetbrains.annotations.TestOnly

/**
 * Markdown cell view. It switches between the text editor view ([TextEditorCellViewComponent])
 * and the rendered representation ([CustomFoldingEditorCellViewComponent]), and handles folding of the cell's section.
 */
class MarkdownEditorCellViewComponent(
  private val cell: EditorCell,
  private val foldingEnabled: Boolean,
) : EditorCellViewComponent(), InputComponent {
  private val editor: EditorImpl = cell.editor
  /**
   * Hint inlay added below the current child while the section is folded;
   * removeExistingHiddenCellHint detaches it and clears the field.
   */
  private var contributedPresentation: InlayPresentation? = null
  /**
   * Set only inside a deferred folding operation, so it may still be null right after updateView
   * queues the fold.
   */
  private var foldedRegion: FoldRegion? = null
  /**
   * Last panel built by createRenderedComponent; replaceCurrentComponent reads it before and after
   * the factory call to carry the panel size over.
   */
  private var renderedComponent: JComponent? = null
  /**
   * The single child view; it is null until the first switch has run on the EDT.
   */
  private val component
    get() = children.firstOrNull() as EditorCellViewComponent?

  private val markdownEditorCell: MarkdownEditorCell? = cell.getExtension<MarkdownEditorCell>()

  /**
   * Both chevrons look the extension up again when clicked and act on its current section;
   * updateGutterAction decides which one is shown.
   */
  private val foldAction =
    DumbAwareAction.SimpleDumbAwareAction.create(AllIcons.General.ChevronDown) { cell.getExtension<MarkdownEditorCell>()?.getSection()?.fold() }
  private val unfoldAction =
    DumbAwareAction.SimpleDumbAwareAction.create(AllIcons.General.ChevronRight) { cell.getExtension<MarkdownEditorCell>()?.getSection()?.unfold() }

  init {
    // Starts in the view matching the cell's rendered flag; later changes are followed by the
    // listener below.
    switchPresentation(markdownEditorCell?.rendered?.get() ?: true)

    // A change in the folded state reapplies folding to the current child; if no child exists yet,
    // the change is ignored here and picked up when the child is created.
    markdownEditorCell?.let { markdownCell ->
      markdownCell.sectionFolded.afterChange(this) { sectionFolded ->
        component?.let {
          updateView(it, markdownCell.getSection(), sectionFolded)
        }
      }

      markdownCell.rendered.afterChange(this) { switchPresentation(it) }
    }

    // Hover and selection only affect the gutter, so they refresh the gutter action and nothing
    // else.
    cell.isHovered().afterDistinctChange(this) { updateGutterAction() }
    cell.isSelected().afterDistinctChange(this) { updateGutterAction() }
  }

  /**
   * With folding enabled and a section present, a folded section shows the unfold chevron and an
   * open one shows the fold chevron. Otherwise a hovered or selected cell gets the blank
   * EMPTY_ACTION and an idle cell gets no gutter action at all.
   */
  private fun updateGutterAction() {
    val section = markdownEditorCell?.getSection()
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    if (foldingEnabled && section != null) {
      if (folded) {
        cell.gutterAction.set(unfoldAction)
      }
      else {
        cell.gutterAction.set(foldAction)
      }
    }
    else {
      if (cell.isSelected().get() || cell.isHovered().get()) {
        cell.gutterAction.set(EMPTY_ACTION)
      }
      else {
        cell.gutterAction.set(null)
      }
    }
  }

  /**
   * Removes the fold and the hint within a single update batch.
   */
  fun unfold() {
    editor.getUpdateManager().update { ctx ->
      removeHeadingFolding(ctx)
      removeExistingHiddenCellHint()
    }
  }

  /**
   * The region is removed later by a queued folding operation, but the field is cleared at once,
   * so a second call does not queue the same removal twice.
   */
  fun removeHeadingFolding(ctx: UpdateContext) {
    foldedRegion?.let {
      ctx.addFoldingOperation { foldingModel -> removeExistingRegion(foldingModel, it) }
    }
    foldedRegion = null
  }


  private fun removeExistingHiddenCellHint() {
    contributedPresentation?.let { inlayPresentation ->
      component?.removeInlayBelow(inlayPresentation)
    }
    contributedPresentation = null
  }

  /**
   * The region is removed from the model first and then disposed.
   */
  private fun removeExistingRegion(foldingModel: FoldingModelEx, existingRegion: FoldRegion) {
    foldingModel.removeFoldRegion(existingRegion)
    existingRegion.dispose()
  }

  /**
   * Only the heading fold is removed on dispose; the hint inlay is left to the child view.
   */
  override fun dispose() {
    editor.getUpdateManager().update { removeHeadingFolding(it) }
  }

  @TestOnly
  fun getComponentForTest(): JComponent? {
    return (component as? CustomFoldingEditorCellViewComponent)?.getComponentForTest()
  }

  /**
   * A cell with no child yet reports an empty rectangle at the origin.
   */
  override fun calculateBounds(): Rectangle {
    return component?.calculateBounds() ?: Rectangle(0, 0, 0, 0)
  }

  /**
   * Only the rendered view refreshes its cell folding here; the text view is skipped.
   */
  override fun updateInput(ctx: UpdateContext) {
    runInEdt {
      if (component !is CustomFoldingEditorCellViewComponent) return@runInEdt
      component?.updateCellFolding(ctx)
    }
  }

  /**
   * Folding the cell forces the text view, and unfolding it asks for the rendered view again.
   */
  override fun updateFolding(ctx: UpdateContext, folded: Boolean) {
    if (folded) {
      switchPresentation(false)
      (component as TextEditorCellViewComponent).updateFolding(ctx, true)
    }
    else {
      switchPresentation(true)
    }
  }

  /**
   * A double click on a rendered cell of a writable notebook leaves rendered mode, enters edit
   * mode, shows the caret row and scrolls it into view. A single click, or a click on a read-only
   * notebook, only asks the cell's input to take the caret.
   */
  fun browserClicked(clickCount: Int) {
    if (clickCount > 1 && cell.markdownRendered && !cell.notebook.readOnly.get()) {
      cell.markdownRendered = false
      editor.setMode(NotebookEditorMode.EDIT)
      editor.settings.isCaretRowShown = true
      editor.scrollingModel.scrollToCaret(ScrollType.MAKE_VISIBLE)
    }
    else {
      cell.view?.input?.requestCaret()
    }
  }

  override fun requestCaret() {
    val lineIdx = cell.interval.lines.first
    val offset = editor.document.getLineStartOffset(lineIdx + 1)
    editor.caretModel.moveToOffset(offset)
  }

  /**
   * A blank source is shown as the placeholder message, and the size of the previous panel is
   * applied to the new one.
   */
  private fun createRenderedComponent(dimension: Dimension?): Pair<JLayer<JComponent>, Disposable?> {
    val text = cell.source.get().let { text -> text.ifBlank { JupyterBundle.message("markdown.empty.cell.placeholder") } }
    val (panel, disposable) = createMarkdownRenderer(text, editor, cell.intervalPointer)
    renderedComponent = panel
    dimension?.let { panel.size = it }

    // The layer's event mask routes mouse events to processMouseEvent. Only MOUSE_CLICKED is
    // passed on, with its click count, to browserClicked.
    val layer = JLayer(
      panel,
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
            browserClicked(e.clickCount)
          }
        }
      })
    layer.isOpaque = false
    return Pair(layer, disposable)
  }

  /**
   * The render mode setting picks the renderer. The Swing pane has nothing to dispose and returns
   * null as its disposable.
   */
  private fun createMarkdownRenderer(markdownText: String, editor: EditorImpl, intervalPointer: NotebookIntervalPointer): Pair<JComponent, Disposable?> {
    return when (JupyterSettings.getInstance().markdownRenderMode) {
      JupyterDSettingsMarkdownRenderMode.SWING -> {
        Pair(JBScrollPane(JupyterMarkdownHtmlPane(editor, markdownText)).apply {
          border = BorderFactory.createEmptyBorder()
        }, null)
      }
      JupyterDSettingsMarkdownRenderMode.NOTEBOOK_CEF -> {
        // Builds an output whose "text/markdown" array holds the source, addressed as the cell id
        // plus "_0" at output index 0. The pointer must resolve to both a Jupyter cell and an
        // interval, or the non-null assertions throw.
        val objectNode = ObjectNode(JsonNodeFactory(false))
        val mdField = objectNode.putArray("text/markdown")
        mdField.add(markdownText)

        val cell = intervalPointer.toJupyterCell(editor)
        val webOutputInfo = JupyterWebOutputInfo.Output(
          output = objectNode.toString(),
          id = "${cell!!.id}_0",
          cellIndex = intervalPointer.get()!!.ordinal,
          outputIndex = 0,
          unsafeContentMarker = false,
          cellId = cell.id
        )

        JupyterWebOutputApi.get(editor).createComponent(webOutputInfo)
      }
    }
  }

  /**
   * The single-file diff mode always shows the text view, even for rendered cells.
   */
  private fun switchPresentation(rendered: Boolean) {
    editor.getUpdateManager().update { ctx ->
      if (rendered && !editor.getNotebookEditor().singleFileDiffMode.get()) {
        switchToRenderedPresentation(ctx)
      }
      else {
        switchToTextPresentation(ctx)
      }
    }
  }

  /**
   * Returning early when the rendered view is already shown keeps repeated flag changes from
   * rebuilding the panel.
   */
  private fun switchToRenderedPresentation(ctx: UpdateContext) {
    runInEdt {
      if (component is CustomFoldingEditorCellViewComponent) return@runInEdt
      replaceCurrentComponent(ctx, ::createFoldingComponent)
    }
  }

  private fun switchToTextPresentation(ctx: UpdateContext) {
    runInEdt {
      if (component is TextEditorCellViewComponent) return@runInEdt
      replaceCurrentComponent(ctx) { createTextComponent() }
    }
  }

  /**
   * The previous panel must be read before the factory runs, because the rendered factory
   * overwrites renderedComponent. The old child is removed before the new one is built and added,
   * and folding is applied last, once the new child is in place.
   */
  private fun <T : EditorCellViewComponent> replaceCurrentComponent(ctx: UpdateContext, componentFactory: (Dimension?) -> T) {
    val prevFolding = component
    val prevRendered = renderedComponent as? JupyterWebOutputPanel

    if (prevFolding != null) {
      remove(prevFolding)
    }

    val newFolding = componentFactory(prevRendered?.size)

    val newRendered = renderedComponent as? JupyterWebOutputPanel

    // When both the old and the new panel are web output panels, the new one starts from the old
    // one's preferred size rather than an unknown size.
    if (newRendered != null && prevRendered != null) {
      newRendered.notInitializedSize = prevRendered.preferredSize
    }

    add(newFolding)
    newFolding.updateCellFolding(ctx)
  }

  /**
   * The text view starts with the section's current folded state already applied.
   */
  private fun createTextComponent(): TextEditorCellViewComponent {
    val textComponent = TextEditorCellViewComponent(cell)
    val section = markdownEditorCell?.getSection()
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    updateView(textComponent, section, folded)
    return textComponent
  }

  /**
   * The renderer's disposable is registered under the folding component, so it is released
   * together with that view.
   */
  private fun createFoldingComponent(dimension: Dimension?): CustomFoldingEditorCellViewComponent {
    val (renderedComponent, disposable) = createRenderedComponent(dimension)
    val foldedComponent = CustomFoldingEditorCellViewComponent(cell, renderedComponent)
    val section = markdownEditorCell?.getSection()
    val folded = markdownEditorCell?.sectionFolded?.get() ?: false
    updateView(foldedComponent, section, folded)
    disposable?.let { Disposer.register(foldedComponent, it) }
    return foldedComponent
  }

  private fun updateView(
    component: EditorCellViewComponent,
    section: NotebookStructureElement.NotebookSection?,
    folded: Boolean,
  ) {
    runInEdt {
      if (folded) {
        if (section != null && section.isNotEmpty()) {
          editor.getUpdateManager().update { ctx ->
            val firstCell = section.children.firstOrNull()?.first
            val lastCell = section.children.lastOrNull()?.last

            if (firstCell != null && lastCell != null) {
              val foldedLineStart = firstCell.interval.lines.first
              val foldedLineEnd = lastCell.interval.lines.last

              ctx.addFoldingOperation { foldingModel ->
                val addedRegion = foldingModel.addCustomLinesFolding(foldedLineStart, foldedLineEnd, MarkdownFoldRegionRenderer())
                if (addedRegion != null) {
                  // The marker key tags the region as a section fold made by this view.
                  addedRegion.putUserData(NotebookCellInlayManager.FOLDING_MARKER_KEY, true)
                  foldedRegion = addedRegion
                }
              }
              // Any older hint is removed before the new one is added, so only one hint is ever
              // shown below the cell.
              removeExistingHiddenCellHint()

              val factory = PresentationFactory(editor)
              // The hint reports section.size as the hidden count, and a left click on it unfolds
              // the section.
              val presentation = factory.smallText(JupyterBundle.message("jupyter.folding.cells.hidden", section.size))
              val cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
              val hoverPresentation = factory.withCursorOnHover(presentation, cursor)
              contributedPresentation = factory.onClick(hoverPresentation, MouseButton.Left) { _, _ ->
                markdownEditorCell?.getSection()?.unfold()
              }
              component.addInlayBelow(contributedPresentation!!)
            }
          }
        }
      }
      else {
        // An unfolded section drops both the fold and the hint. In either case the gutter action
        // is refreshed afterwards.
        unfold()
      }
      updateGutterAction()
    }
  }

  companion object {
    /**
     * A blank icon with no behaviour, used while a cell without a foldable section is hovered or
     * selected.
     */
    val EMPTY_ACTION = DumbAwareAction.SimpleDumbAwareAction.create(AllIcons.Empty) { }
  }
}
