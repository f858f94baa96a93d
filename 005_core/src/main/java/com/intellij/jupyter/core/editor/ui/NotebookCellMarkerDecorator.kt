/*
 * Keeps notebook cell marker text uneditable and folded out of view in an editor. A decorator made
 * through the Factory service is attached as a document listener. On each change it rebuilds
 * marker ranges from NotebookCellLines, then reconciles the document's guarded blocks and the
 * editor's fold regions against them, creating only what is new and removing what no longer
 * matches. A stored modification stamp lets it skip passes where the cell lines did not change.
 * Caret and key listeners push the caret past a collapsed marker fold so it does not stay hidden
 * behind the marker.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.editor.NewJupyterEditorSwitch
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer.Marker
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
import java.lang.invoke.MethodHandles

internal class NotebookCellMarkerDecorator private constructor(private val editor: Editor) : DocumentListener {
  /**
   * Holds the editor and the cell-lines stamp seen by the last pass; it starts with a null stamp
   * because no pass has run yet.
   */
  private var cellLinesModificationStamp = CellLinedModificationStamp(editor, null)

  init {
    // Lets a full replacement of the document text go through the guarded blocks created below.
    editor.document.putUserData(DocumentImpl.IGNORE_RANGE_GUARDS_ON_FULL_UPDATE, true)

    // Make sure markers are protected at all times:
    runInEdt {
      val document = editor.getDocument()
      protectMarkers(document)
    }

    // Remove any custom read-only handlers, we just block writes always.
    EditorActionManager.getInstance().setReadonlyFragmentModificationHandler(editor.getDocument(), { })
    editor.colorsScheme.setColor(ColorKey.find("READONLY_FRAGMENT_BACKGROUND"), null) // Guarded blocks get no background color.

    // Prevent caret from ever hiding at col = 0 behind the marker:
    editor.caretModel.addCaretListener(NotebookCaretListener())
    editor.contentComponent.addKeyListener(NotebookKeyAdapter())
  }

  /**
   * The editor abstraction emulates the text fragment markers with the read-only block. Based on that there are two ways block:
   * Guarded block - ex technical block for the prohibited modification. In the editor it doesn't allow to modify anything. Using this block
   * we can restrict to modify the text fragment markers on the model level.
   * Read-only block - on the other hand - allows to modify model data but doesn't allow to modify editor input.
   */
  override fun documentChanged(event: DocumentEvent) {
    val document = event.document
    // A whole-text replacement forces a rebuild even when the cell-lines stamp is unchanged.
    protectMarkers(document, event.isWholeTextReplaced)
  }

  /**
   * Does nothing while header editing is allowed; otherwise it must run on the EDT and covers
   * every live editor open on the document, not just this one.
   */
  private fun protectMarkers(document: Document, isWholeTextReplaced: Boolean = false) {
    if (NewJupyterEditorSwitch.isHeaderEditingAllowed()) return

    EDT.assertIsEdt()

    // The editors sequence is copied to a list before the loop, so the loop works on a snapshot.
    for (editor in EditorFactory.getInstance().editors(document).toList()) {
      if (!editor.isDisposed) {
        protectMarkers(document, editor, isWholeTextReplaced)
      }
    }
  }

  private fun protectMarkers(document: Document, editor: Editor, isWholeTextReplaced: Boolean) {
    val cellLines = NotebookCellLines.get(editor)
    val previousStamp = cellLinesModificationStamp
    // The stored stamp is replaced before the comparison, so the next call compares against this
    // pass.
    cellLinesModificationStamp = CellLinedModificationStamp(editor, cellLines.modificationStamp)

    if (!isWholeTextReplaced && previousStamp == cellLinesModificationStamp) return

    val markers = makeMarkersFromIntervals(document, cellLines.intervals)

    updateGuardedBlocks(document, markers)
    updateFolding(markers, editor)
  }

  private fun updateGuardedBlocks(
    document: Document,
    markers: List<Marker>,
  ) {
    val guardedBlocks = (document as DocumentEx).getGuardedBlocks()
    val oldMarkers = guardedBlocks.toMutableSet()

    for (marker in markers) {
      // The block starts one character before the marker so that character is protected too. For
      // example, a marker at offset 10 with length 8 gives the block 9..18, while a marker at
      // offset 0 gives 0..8.
      val start = if (marker.offset > 0) marker.offset - 1 else marker.offset
      val end = marker.offset + marker.length
      // A block with exactly the same range is kept as is. Whatever is left in oldMarkers after
      // the loop no longer matches a marker and is removed.
      val old = oldMarkers.find { it.startOffset == start && it.endOffset == end }
      if (old != null) {
        oldMarkers.remove(old)
        continue
      }

      document.createGuardedBlock(start, end)
    }

    for (element in oldMarkers) {
      document.removeGuardedBlock(element)
    }
  }

  /**
   * Indexes markers by start offset. A tagged fold is kept only if its start and end match a
   * marker exactly. Tagged folds that do not match are removed, and markers without a matching
   * fold get a new one.
   */
  private fun updateFolding(markers: List<Marker>, editor: Editor) {
    val markerAtOffset = mutableMapOf<Int, Marker>()
    for (marker in markers) {
      markerAtOffset[marker.offset] = marker
    }
    val markersToAdd = markers.toMutableSet()
    val regionsToRemove = ArrayList<FoldRegion>()

    val foldingModel = editor.getFoldingModel() as FoldingModelEx

    for (region in foldingModel.getAllFoldRegions()) {
      // Only folds tagged with regionKey by this class are touched; other folds in the editor are
      // left alone.
      if (region.getUserData(regionKey) != true) continue

      val marker = markerAtOffset[region.startOffset]
      val isStillValid = marker != null && region.startOffset == marker.offset && region.endOffset == marker.offset + marker.length
      if (isStillValid) {
        markersToAdd.remove(marker!!)
      }
      else {
        regionsToRemove.add(region)
      }
    }

    // The diff-editor check comes after the comparison, so the listing runs there but nothing is
    // changed.
    if (markersToAdd.isEmpty() && regionsToRemove.isEmpty()) return

    // No folding in diff editors.
    if (NotebookEditorAppearanceUtils.isDiffKind(editor)) return

    foldingModel.runBatchFoldingOperation({
      for (region in regionsToRemove) {
        foldingModel.removeFoldRegion(region)
      }

      for (marker in markersToAdd) {
        val startOffset = marker.offset
        val endOffset = marker.offset + marker.length
        // An empty placeholder and a true neverExpands flag hide the marker text for good.
        val region = foldingModel.createFoldRegion(startOffset, endOffset, "", null, true)
        // the region can be null if there is intersection with other cuts
        if (region != null) {
          region.putUserData(regionKey, true)
          region.putUserData(CustomFoldRegion.IMMUTABLE_FOLD_REGION, true)
        }
      }
    }, true, false)
  }

  private inner class NotebookCaretListener : CaretListener {
    /**
     * Runs when the caret lands inside a collapsed, never-expanding cell-marker fold. At offset 0
     * after an action not in EXEMPTED_ACTIONS, the caret is left in place and a log line is
     * written. In every other case it jumps to the fold's end.
     */
    override fun caretPositionChanged(event: CaretEvent) {
      val caret = event.caret ?: return
      val offset = caret.getOffset()
      val lastAction = EditorLastActionTracker.getInstance().getLastActionId()

      val region = caret.editor.foldingModel.getCollapsedRegionAtOffset(offset) ?: return
      if (region.isExpanded() || !region.shouldNeverExpand() || !isCellMarker(region)) return


      if (offset == 0 && lastAction !in EXEMPTED_ACTIONS) {
        LOG.info("Caret at offset 0 in a non-expandable region (${region.startOffset}:${region.endOffset}). Last action: $lastAction")
      }
      else {
        caret.moveToOffset(region.endOffset)
      }
    }

    /**
     * Action IDs after which a caret at offset 0 is still moved past the marker instead of only
     * being logged.
     */
    private val EXEMPTED_ACTIONS: List<String> = listOf(
      "NewScratchFile",
      "EditorPreviousWord",
      "EditorLeft",
      "EditorDeleteToWordStart",
      "EditorUp",
      "EditorLineStart",
      "Undo",
    )
  }

  private inner class NotebookKeyAdapter : KeyAdapter() {
    /**
     * Handles the caret resting at offset 0 inside a marker fold, the case the caret listener can
     * leave in place. Any key press moves it to the fold's end.
     */
    override fun keyPressed(e: KeyEvent?) {
      if (editor.caretModel.offset != 0) return

      val region = editor.foldingModel.getCollapsedRegionAtOffset(0) ?: return

      if (region.isExpanded() || !region.shouldNeverExpand() || !isCellMarker(region)) return

      editor.caretModel.moveToOffset(region.endOffset)
    }
  }

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    @JvmStatic
    fun attach(editor: Editor) {
      val documentListener = service<Factory>().create(editor)
      if (documentListener != null) {
        editor.addEditorDocumentListener(documentListener)
      }
    }
  }

  interface Factory {
    fun create(editor: Editor): DocumentListener?

    class Production : Factory {
      override fun create(editor: Editor): DocumentListener {
        return NotebookCellMarkerDecorator(editor)
      }
    }
  }
}
