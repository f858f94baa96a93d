/*
 * Keeps notebook cell marker lines uneditable and folded in every editor that shows a document.
 * Construction guards the markers once, silences edits to read-only fragments, hides their
 * background colour, and installs caret and key listeners. After that, each document change
 * rebuilds the marker list from NotebookCellLines intervals, but only when the cell-lines stamp
 * changed or the whole text was replaced. That list is matched against the existing guarded blocks
 * and tagged fold regions. The listeners push the caret out of collapsed, never-expanding marker
 * folds, and guarding and folding are skipped while header editing is allowed.
 */
package com.intellij.jupyter.core.editor.ui

import com.intellij.jupyter.core.editor.NewJupyterEditorSwitch
import com.intellij.notebooks.ui.visualization.NotebookEditorAppearanceUtils
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLinesLexer
import com.intellij.notebooks.visualization.makeMarkersFromIntervals
import com.intellij.notebooks.visualization.addEditorDocumentListener
import com.intellij.openapi.application.ApplicationManager
import com.intellij.openapi.application.WriteAction
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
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
import com.intellij.openapi.util.Key

import java.awt.event.KeyAdapter
import java.awt.event.KeyEvent
import java.lang.invoke.MethodHandles

import kotlin.jvm.JvmStatic

class NotebookCellMarkerDecorator private constructor(private val editor: Editor) : DocumentListener {
  interface Factory {
    fun create(editor: Editor): DocumentListener?

    class Production : Factory {
      override fun create(editor: Editor): DocumentListener = NotebookCellMarkerDecorator(editor)
    }
  }

  /**
   * Editor and cell-lines stamp from the previous protectMarkers run, compared by equality so that
   * an unchanged layout is not reprocessed; one field serves every editor in the loop.
   */
  private var cellLinesModificationStamp: CellLinedModificationStamp = CellLinedModificationStamp(editor, null)

  init {
    // Flags the document so its range guards are ignored on full text updates, which a whole-text
    // replacement needs because markers are guarded.
    editor.document.putUserData(DocumentImpl.IGNORE_RANGE_GUARDS_ON_FULL_UPDATE, true)
    // protectMarkers asserts write access, so the first pass from the constructor must run inside
    // a write action.
    WriteAction.run<RuntimeException> {
      protectMarkers(editor.document)
    }
    // The empty handler makes typing into a guarded marker do nothing instead of the default
    // read-only handling.
    EditorActionManager.getInstance().setReadonlyFragmentModificationHandler(
      editor.document) {
      // Modifications of read-only fragments are silently ignored
    }

    // A null colour drops the read-only background, so guarded marker lines look like ordinary
    // text.
    editor.colorsScheme.setColor(
      ColorKey.find("READONLY_FRAGMENT_BACKGROUND"), null)

    editor.caretModel.addCaretListener(NotebookCaretListener())
    editor.contentComponent.addKeyListener(NotebookKeyAdapter())
  }

  override fun documentChanged(event: DocumentEvent) {
    val document = event.document
    // A whole-text replacement forces a refresh even when the cell-lines stamp compares equal.
    protectMarkers(document, event.isWholeTextReplaced)
  }

  private fun protectMarkers(document: Document, isWholeTextReplaced: Boolean = false) {
    if (NewJupyterEditorSwitch.isHeaderEditingAllowed()) return
    LOG.assertTrue(ApplicationManager.getApplication().isWriteAccessAllowed())

    // A list is taken up front, and disposed editors are skipped.
    val editors = EditorFactory.getInstance().editors(document).toList()
    for (editor in editors) {
      if (editor.isDisposed) continue
      protectMarkers(document, editor, isWholeTextReplaced)
    }
  }

  private fun protectMarkers(document: Document, editor: Editor, isWholeTextReplaced: Boolean) {
    val cellLines = NotebookCellLines.get(editor)

    val towards = cellLinesModificationStamp
    // The new stamp is stored before the comparison, so even a skipped run advances the stamp.
    cellLinesModificationStamp = CellLinedModificationStamp(editor, cellLines.modificationStamp)
    if (!isWholeTextReplaced && towards == cellLinesModificationStamp) return

    val markers = document.makeMarkersFromIntervals(cellLines.intervals)
    updateGuardedBlocks(document, markers)
    updateFolding(markers, editor)
  }

  private fun updateGuardedBlocks(document: Document, markers: List<NotebookCellLinesLexer.Marker>) {
    // Keep guarded blocks that still match a marker, create the missing ones and remove the rest.
    val guardedBlocks = (document as DocumentEx).guardedBlocks
    val oldMarkers = guardedBlocks.toMutableSet()
    for (marker in markers) {
      // The block also covers the character before the marker, unless the marker starts the
      // document: a marker at 10 with length 8 gives 9..18, while one at 0 gives 0..8.
      val start = if (marker.offset > 0) marker.offset - 1 else marker.offset
      val end = marker.offset + marker.length
      // Each matched block is taken out of the set, so whatever is left after the loop matches no
      // marker, whoever created it, and is removed below.
      val old = oldMarkers.firstOrNull { it.startOffset == start && it.endOffset == end }
      if (old != null) {
        oldMarkers.remove(old)
      }
      else {
        document.createGuardedBlock(start, end)
      }
    }
    for (block in oldMarkers) {
      document.removeGuardedBlock(block)
    }
  }

  private fun updateFolding(markers: List<NotebookCellLinesLexer.Marker>, editor: Editor) {
    // Markers are keyed by start offset; a later marker at the same offset replaces an earlier
    // one.
    val markerAtOffset = linkedMapOf<Int, NotebookCellLinesLexer.Marker>()
    for (marker in markers) {
      markerAtOffset[marker.offset] = marker
    }
    val markersToAdd = markers.toMutableSet()
    val regionsToRemove = ArrayList<FoldRegion>()

    val foldingModel = editor.foldingModel as FoldingModelEx

    for (region in foldingModel.allFoldRegions) {
      // Only regions tagged with regionKey are managed here; other folds are left alone.
      if (region.getUserData(regionKey) != true) continue

      val marker = markerAtOffset[region.startOffset]
      // A region is kept only if its range is exact: region 20..30 with a marker at 20, length 10,
      // stays, but if the length becomes 12 it is removed and 20..32 is created.
      val isStillValid = marker != null
                         && region.startOffset == marker.offset
                         && region.endOffset == marker.offset + marker.length

      if (isStillValid) {
        markersToAdd.remove(marker)
      }
      else {
        regionsToRemove.add(region)
      }
    }

    // Nothing to change, so no batch operation is started.
    if (markersToAdd.isEmpty() && regionsToRemove.isEmpty()) return

    // Folding is not updated in diff editors
    if (NotebookEditorAppearanceUtils.isDiffKind(editor)) return

    // Stale regions are removed before the new ones are created, all within a single batch.
    foldingModel.runBatchFoldingOperation({
                                            regionsToRemove.forEach { foldingModel.removeFoldRegion(it) }

                                            for (marker in markersToAdd) {
                                              val startOffset = marker.offset
                                              val endOffset = marker.offset + marker.length
                                              // Empty placeholder and neverExpands set to true; a
                                              // null result is left untagged.
                                              val foldRegion = foldingModel.createFoldRegion(startOffset, endOffset, "", null, true)

                                              foldRegion?.putUserData(regionKey, true)
                                            }

                                          }, true, false)
  }

  private val FoldRegion.isCellMarker: Boolean get() = getUserData(regionKey) == true

  companion object {
    val LOG: Logger = Logger.getInstance(MethodHandles.lookup().lookupClass())

    // Marks the fold regions made over cell markers, so only they are updated or removed.
    private val regionKey = Key.create<Boolean>("NotebookCellMarkerDecorator.cellMarkerRegion")

    @JvmStatic
    fun attach(editor: Editor) {
      // The Factory is resolved as an application service, and a null listener means nothing is
      // attached.
      ApplicationManager.getApplication().service<Factory>().create(editor)?.let {
        editor.addEditorDocumentListener(it)
      }
    }
  }

  private inner class NotebookCaretListener : CaretListener {
    // Actions after which the caret may stay at offset 0
    private val EXEMPTED_ACTIONS = listOf(
      "NewScratchFile",
      "EditorPreviousWord",
      "EditorLeft",
      "EditorDeleteToWordStart",
      "EditorUp",
      "EditorLineStart",
      "Undo"
    )

    override fun caretPositionChanged(event: CaretEvent) {

      val caret = event.caret ?: return

      val offset = caret.offset
      val lastAction = EditorLastActionTracker.getInstance().getLastActionId()

      val region = caret.editor.foldingModel.getCollapsedRegionAtOffset(offset)
      if (region != null && !region.isExpanded && region.shouldNeverExpand() && region.isCellMarker) {
        // The caret is moved out unless it is at offset 0 and the last action is not in the list;
        // in that case it is only logged and stays.
        if (offset == 0 && !EXEMPTED_ACTIONS.contains(lastAction)) {
          LOG.info("Caret at offset 0 in a non-expandable region (${region.startOffset}:${region.endOffset}). Last action: $lastAction")
        }
        else {
          val regionEndOffset = region.endOffset
          // The caret jumps past the folded marker, to the end of the region.
          caret.moveToOffset(regionEndOffset)
        }
        return
      }
    }
  }

  private inner class NotebookKeyAdapter : KeyAdapter() {
    override fun keyPressed(e: KeyEvent?) {
      // Handles key presses while the caret sits at offset 0, where the caret listener may have
      // left it: with a marker fold 0..8, the next key press moves the caret to 8.
      if (editor.caretModel.offset != 0) return

      val region = editor.foldingModel.getCollapsedRegionAtOffset(0) ?: return
      if (!region.isExpanded && region.shouldNeverExpand() && region.isCellMarker) {
        editor.caretModel.moveToOffset(region.endOffset)
      }
    }
  }
}
