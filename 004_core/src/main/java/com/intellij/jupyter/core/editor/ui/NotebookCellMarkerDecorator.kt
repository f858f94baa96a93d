/*
 * Keeps a notebook editor's cell marker lines guarded and folded. Each document change recomputes
 * markers from NotebookCellLines intervals for every open editor on the document. It then
 * reconciles guarded blocks and tagged fold regions against those markers, creating what is
 * missing and removing what no longer matches. Setup silences the read-only edit handler and its
 * background colour. Caret and key listeners push the caret out of a collapsed marker region. All
 * of this is skipped while header editing is allowed.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.codeInsight.template.CaretAutoMoveController
import com.intellij.jupyter.core.editor.NewJupyterEditorSwitch
import com.intellij.notebooks.ui.visualization.NotebookUtil
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.notebooks.visualization.addEditorDocumentListener
import com.intellij.notebooks.visualization.makeMarkersFromIntervals
import com.intellij.openapi.application.runInEdt
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.editor.CustomFoldRegion
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.FoldRegion
import com.intellij.openapi.editor.actionSystem.EditorActionManager
import com.intellij.openapi.editor.actionSystem.ReadonlyFragmentModificationHandler
import com.intellij.openapi.editor.colors.ColorKey
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.DocumentEvent
import com.intellij.openapi.editor.event.DocumentListener
import com.intellij.openapi.editor.ex.DocumentEx
import com.intellij.openapi.editor.ex.FoldingModelEx
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorLastActionTracker
import com.intellij.util.ui.EDT
import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent

class NotebookCellMarkerDecorator private constructor(
  private val editor: Editor,
) : DocumentListener {

  /**
   * Holds the editor and cell-lines stamp from the last protectMarkers run, shared across all
   * editors of the document, so alternating between editors usually forces a rebuild.
   */
  private var cellLinesModificationStamp = CellLinedModificationStamp(editor, null)

  companion object {
    @JvmStatic
    fun attach(editor: Editor) {
      val service = service<Factory>()
      service.create(editor)?.let {
        editor.addEditorDocumentListener(it)
      }
    }
  }

  /**
   * create may return null so a factory implementation can turn the decorator off for an editor.
   */
  interface Factory {
    fun create(editor: Editor) : DocumentListener?

    class Production : Factory {
      override fun create(editor: Editor): DocumentListener = NotebookCellMarkerDecorator(editor)
    }
  }

  init {
    val document = editor.document
    document.putUserData(DocumentImpl.IGNORE_RANGE_GUARDS_ON_FULL_UPDATE, true)

    // Deferred to the EDT because protectMarkers asserts it runs there.
    runInEdt {
      protectMarkers(editor.document)
    }

    // An empty handler means attempts to edit a guarded marker produce no hint or feedback.
    EditorActionManager.getInstance().setReadonlyFragmentModificationHandler(editor.document, ReadonlyFragmentModificationHandler {  })
    editor.colorsScheme.setColor(ColorKey.find("READONLY_FRAGMENT_BACKGROUND"), null)


    editor.caretModel.addCaretListener(NotebookCaretListener())

    editor.contentComponent.addKeyListener(NotebookKeyAdapter())
  }

  private inner class NotebookKeyAdapter : KeyAdapter() {
    override fun keyPressed(e: KeyEvent?) {
      // Only acts with the caret at the document start inside a collapsed, never-expanding cell
      // marker region; any key press then moves the caret past it.
      if (editor.caretModel.offset != 0) return
      val region = editor.foldingModel.getCollapsedRegionAtOffset(0) ?: return
      if (region.isExpanded) return
      if (!region.shouldNeverExpand()) return
      if (!isCellMarker(region)) return
      editor.caretModel.moveToOffset(region.endOffset)
    }
  }

  private class NotebookCaretListener : CaretListener {
    /**
     * Actions after which the caret may be pushed out of a marker region anywhere in the document,
     * not only at offset 0.
     */
    private val EXEMPTED_ACTIONS = listOf("NewScratchFile",
                                          "EditorPreviousWord",
                                          "EditorLeft",
                                          "EditorDeleteToWordStart",
                                          "EditorUp",
                                          "EditorLineStart",
                                          "Undo")

    override fun caretPositionChanged(event: CaretEvent) {
      val caret = event.caret
      val offset = caret.offset
      val lastAction = EditorLastActionTracker.getInstance().lastActionId
      val collapsedRegion = caret.editor.foldingModel.getCollapsedRegionAtOffset(offset) ?: return

      if (!collapsedRegion.isExpanded && collapsedRegion.shouldNeverExpand() && isCellMarker(collapsedRegion)) {
        val atTheDocumentStart = offset == 0
        // For example, with the caret at 0 in a marker region 0..12, the caret moves to 12;
        // elsewhere, after a non-exempt action, it stays and a log line is written.
        val movementAllowed = atTheDocumentStart || exemptedAction(lastAction)
        if (movementAllowed && CaretAutoMoveController.isCaretMovementAllowed(event.editor)) {
          caret.moveToOffset(collapsedRegion.endOffset)
        } else {
          Logger.getInstance(NotebookCaretListener::class.java).info(
            "Caret at offset " + offset + " in a non-expandable region (" + collapsedRegion.startOffset + ":"
            + collapsedRegion.endOffset + "). Last action: " + lastAction)
        }
      }
    }

    private fun exemptedAction(actionId: String?) = actionId in EXEMPTED_ACTIONS
  }

  private fun protectMarkers(document: Document, isWholeTextReplaced: Boolean = false) {
    if (NewJupyterEditorSwitch.isHeaderEditingAllowed()) {
      return
    }
    EDT.assertIsEdt()
    // Snapshots the editor list before updating each editor's markers.
    for (editor in EditorFactory.getInstance().editors(document).toList()) {
      if (!editor.isDisposed) {
        protectMarkers(document, editor, isWholeTextReplaced)
      }
    }
  }

  private fun protectMarkers(document: Document, editor: Editor, isWholeTextReplaced: Boolean) {
    val cellLines = NotebookCellLines.get(editor)
    // The previous stamp is read before the field is overwritten, so the comparison is between the
    // old and new stamps.
    val cellLinesModificationStamp = cellLinesModificationStamp
    this.cellLinesModificationStamp = CellLinedModificationStamp(editor, cellLines.modificationStamp)
    // A whole-text replacement always rebuilds, even if the stamp looks unchanged.
    if ((!isWholeTextReplaced) && (cellLinesModificationStamp == this.cellLinesModificationStamp)) return
    val markers = document.makeMarkersFromIntervals(cellLines.intervals)
    updateGuardedBlocks(document, markers)
    updateFolding(markers, editor)
  }

  /**
   * Reconciles guards: an existing block with identical bounds is kept, a missing one is created,
   * and any other guarded block left on the document is removed.
   */
  private fun updateGuardedBlocks(document: Document, markers: List<NotebookCellLinesLexer.Marker>) {
    val oldGuardedBlocks = (document as DocumentEx).guardedBlocks.toMutableSet()
    for (markerInterval in markers) {
      // the guard also covers the character right before the marker
      val start = if (markerInterval.offset > 0) markerInterval.offset - 1 else markerInterval.offset
      val end = markerInterval.offset + markerInterval.length
      val guard = oldGuardedBlocks.firstOrNull {
        it.startOffset == start && it.endOffset == end
      }
      if (guard != null) {
        oldGuardedBlocks.remove(guard)
      }
      else {
        // Throws if the document refuses to create the block.
        document.createGuardedBlock(start, end)!!
      }
    }
    for (guard in oldGuardedBlocks) {
      document.removeGuardedBlock(guard)
    }
  }

  private fun updateFolding(markers: List<NotebookCellLinesLexer.Marker>, editor: Editor) {
    // Indexes markers by start offset; if two share an offset, the later one wins.
    val markerAtOffset = mutableMapOf<Int, NotebookCellLinesLexer.Marker>()
    for (marker in markers) {
      markerAtOffset[marker.offset] = marker
    }

    val markersToAdd = markers.toMutableSet()
    val regionsToRemove = mutableListOf<FoldRegion>()
    val foldingModel = editor.foldingModel as FoldingModelEx

    for (region in foldingModel.allFoldRegions) {
      // Ignores fold regions this class did not tag.
      if (region.getUserData(regionKey) != true) continue
      val marker = markerAtOffset[region.startOffset]
      // A tagged region survives only when both its bounds equal a marker's; otherwise it is
      // removed and the marker is folded afresh.
      if (marker != null && region.startOffset == marker.offset && region.endOffset == marker.offset + marker.length) {
        markersToAdd.remove(marker)
      }
      else {
        regionsToRemove.add(region)
      }
    }

    if (markersToAdd.isEmpty() && regionsToRemove.isEmpty()) return
    // Diff editors get guarded blocks but no folding changes.
    if (NotebookUtil.isDiffKind(editor)) return

    foldingModel.runBatchFoldingOperation(
      { for (region in regionsToRemove) {
        foldingModel.removeFoldRegion(region)
      }
        for (marker in markersToAdd) {
          val startOffset = marker.offset
          val endOffset = marker.offset + marker.length
          // Creates an empty-placeholder region that never expands; it may be null, so tagging is
          // skipped in that case.
          val region = foldingModel.createFoldRegion(startOffset,
                                            endOffset,
                                            "",
                                            null,
                                            true)
          region?.putUserData(regionKey, true)
          region?.putUserData(CustomFoldRegion.IMMUTABLE_FOLD_REGION, true)
        }
      }, true, false)
  }

  override fun documentChanged(event: DocumentEvent) {
    // Runs on every edit, so documentChanged must be called on the EDT.
    protectMarkers(event.document, event.isWholeTextReplaced)
  }
}
