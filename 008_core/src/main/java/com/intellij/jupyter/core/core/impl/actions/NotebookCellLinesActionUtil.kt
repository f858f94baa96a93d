/*
 * Cell-level editing for a notebook editor: moving, merging, splitting, pasting and converting
 * cells, and growing or shrinking the cell selection. Each operation edits the document text
 * through NotebookCellLinesDocumentUtils and then brings the other state into line. That state is
 * interval pointers (through Swap entries), carets, the cell selection and the Jupyter notebook
 * model. Outputs of copied cells are captured as JupyterCellData before the text changes, written
 * back through trySetJupyterOutputs and registered with the UndoManager so undo restores them.
 * getUpdatedJupyterFile commits the document first, so the notebook model matches cellLines before
 * any outputs are written.
 */
package com.intellij.jupyter.core.core.impl.actions

import com.intellij.jupyter.core.core.api.actions.NotebookCellLinesEditHelper
import com.intellij.jupyter.core.core.api.actions.NotebookEditorRunActionsHandler
import com.intellij.jupyter.core.core.impl.file.BackedNotebookVirtualFile
import com.intellij.jupyter.core.jupyter.actions.ActionDestination
import com.intellij.jupyter.core.jupyter.editor.JupyterCellLinesProvider
import com.intellij.jupyter.core.jupyter.helper.getNotebookPsiFile
import com.intellij.jupyter.core.jupyter.lang.JupyterLangData
import com.intellij.jupyter.core.jupyter.nbformat.JupyterNotebook
import com.intellij.jupyter.core.jupyter.nbformat.outputUpdated
import com.intellij.notebooks.visualization.NotebookCellLines
import com.intellij.notebooks.visualization.NotebookCellLines.Interval
import com.intellij.notebooks.visualization.NotebookCellSelectionModel
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory
import com.intellij.notebooks.visualization.NotebookIntervalPointerFactory.Swap
import com.intellij.notebooks.visualization.context.NotebookDataContext
import com.intellij.notebooks.visualization.getCellSelectionModel
import com.intellij.notebooks.visualization.getContentText
import com.intellij.notebooks.visualization.hasCellSelectionModelSupport
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.command.undo.UndoManager
import com.intellij.openapi.editor.Document
import com.intellij.notebooks.visualization.NotebookCellInlayManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.LogicalPosition
import com.intellij.openapi.editor.ScrollType
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.TextRange
import com.intellij.psi.PsiDocumentManager
import com.intellij.util.concurrency.annotations.RequiresWriteLock
import kotlin.math.max

/**
 * A stateless singleton: each helper takes the editor, the cell lines and the selection model from
 * its caller.
 */
object NotebookCellLinesActionUtil {

  /**
   * Calls the handler only when the data context yields a notebook PSI file and a run handler
   * exists for its language; otherwise it does nothing.
   */
  fun withRunActionsHandler(event: DataContext, handler: (NotebookEditorRunActionsHandler, DataContext) -> Unit) {
    val file = event.getNotebookPsiFile() ?: return
    val actionsHandler = NotebookEditorRunActionsHandler.forLanguage(file.language) ?: return
    handler(actionsHandler, event)
  }

  /**
   * Finds the notebook editor in the event's data context and ignores editors without cell
   * selection support; func is not called when either the editor or its selection model is
   * missing.
   */
  fun withCellLinesAndSelection(event: AnActionEvent, func: (EditorImpl, NotebookCellLines, NotebookCellSelectionModel) -> Unit) {
    val context = event.dataContext
    val editor = NotebookDataContext.getNotebookEditor(context)?.takeIf { it.hasCellSelectionModelSupport }
    editor?.let {
      val cellLines = NotebookCellLines.get(it)
      // Because let is inline, this return leaves withCellLinesAndSelection itself, not just the
      // lambda.
      val selectionModel = it.getCellSelectionModel() ?: return
      func(it, cellLines, selectionModel)
    }
  }

  /**
   * Same lookup as the AnActionEvent overload, starting from a plain DataContext.
   */
  fun withCellLinesAndSelection(dataContext: DataContext, func: (EditorImpl, NotebookCellLines, NotebookCellSelectionModel) -> Unit) {
    val editor = NotebookDataContext.getNotebookEditor(dataContext)?.takeIf { it.hasCellSelectionModelSupport }
    editor?.let {
      val cellLines = NotebookCellLines.get(it)
      val selectionModel = it.getCellSelectionModel() ?: return
      func(it, cellLines, selectionModel)
    }
  }

  /**
   * Always copies the upper group below the lower group, then deletes the originals. Shifting
   * [2,3] UP in cells 0..4 copies cell 1 to ordinal 4 and removes cell 1, giving 0,2,3,1,4.
   * Shifting [2,3] DOWN copies them to ordinals 5 and 6 and removes the originals, giving
   * 0,1,4,2,3.
   */
  @RequiresWriteLock
  fun shiftCells(
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    shiftingCells: List<Interval>,
    direction: ActionDestination
  ) {
    val document = editor.document
    val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor)
    // 1. Insert selected cells before/after the region
    val (upperCells, lowerCells) = when (direction) {
      ActionDestination.UP -> {
        // With no neighbour above (or below, in the next branch), the cells are already at the
        // notebook edge and nothing changes.
        val upperCell = cellLines.intervals.getOrNull(shiftingCells.first().ordinal - 1) ?: return
        listOf(upperCell) to shiftingCells
      }
      ActionDestination.DOWN -> {
        val lowerCell = cellLines.intervals.getOrNull(shiftingCells.last().ordinal + 1) ?: return
        shiftingCells to listOf(lowerCell)
      }
    }
    // Captures the text and Jupyter data of the cells being copied while they still exist in the
    // document.
    val cellsContents: NotebookCellsContents = NotebookCellsContents(editor, upperCells)
    val editHelper = NotebookCellLinesEditHelper.get(editor)
    // The copies go directly after the last cell of the lower group.
    val targetOrdinal = lowerCells.last().ordinal + 1

    // An edit helper may rewrite the text for the target position; without one, the raw captured
    // text is inserted.
    val newText = editHelper?.makeInsertedCells(cellsContents, targetOrdinal) ?: cellsContents.rawText
    val insertedCells = with(NotebookCellLinesDocumentUtils) { document.insertCells(cellLines, newText, targetOrdinal, false) }
    // Notebook cell objects are taken right after insertion; their ordinals are read again after
    // removal, when the cells have moved up.
    val insertedJupyterCells = if (!cellsContents.jupyterCells.isNullOrEmpty()) {
      val jupyterFile = with(NotebookCellLinesEditorUtils) { editor.notebookVirtualFile }!!
      val notebook = jupyterFile.notebook
      insertedCells.map { notebook.getCell(it.ordinal) }
    }
    else emptyList()
    if (ptrFactory != null) {
      // zip pairs each original upper cell with its copy by position, so pointers follow the moved
      // cells.
      ptrFactory.modifyPointers(upperCells.zip(insertedCells).map { Swap(it.first.ordinal, it.second.ordinal) })
    }
    // The result is ignored: the call commits the document so the notebook model contains the
    // inserted cells before the originals are removed.
    getUpdatedJupyterNotebook(editor, cellLines)

    // 2. move carets from moved cells to the corresponding new cells
    moveCarets(editor, upperCells, insertedCells)
    // Removing the upper cells shifts every later line up, including the inserted copies.
    with(NotebookCellLinesDocumentUtils) { document.removeCells(upperCells, ptrFactory) }

    // Outputs are restored only when the copied cells carried Jupyter data; pointers are looked up
    // by each cell's index after removal.
    cellsContents.jupyterCells?.let { cellsOutputData ->
      val postCellsUpdate = insertedJupyterCells.mapNotNull { ijCell ->
        val ordinal = ijCell.index ?: -1
        val ijCellPtr = NotebookIntervalPointerFactory.get(editor).getForOrdinalIfExists(ordinal)
        ijCellPtr?.get()
      }
      trySetJupyterOutputs(editor, cellLines, postCellsUpdate, cellsOutputData, false)
      UndoManager.getInstance(editor.project!!).undoableActionPerformed(SetOutputsUndoableAction(editor, postCellsUpdate, cellsOutputData))
    }

    // 3. scroll to primary selected cell
    val primarySelectedInterval = editor.getCellSelectionModel()?.primarySelectedCell
    // Scrolls so the first line of the primary selected cell is visible.
    primarySelectedInterval?.lines?.first?.let{
      with(NotebookCellLinesEditorUtils) { editor.scrollTo(it, ScrollType.MAKE_VISIBLE) }
    }
  }

  fun moveCarets(
    editor: EditorImpl,
    from: List<Interval>,
    to: List<Interval>,
  ) {
    val oldIntervalsToNewIntervals = from.zip(to).toMap()
    editor.caretModel.runBatchCaretOperation {
      for (caret in editor.caretModel.allCarets) {
        val caretPosition = caret.logicalPosition
        val correspondingOldInterval = from.firstOrNull { caretPosition.line in it.lines } ?: continue
        val destinationInterval = oldIntervalsToNewIntervals[correspondingOldInterval] ?: continue
        // carets inside the content keep their offset from the content start, others from the cell start
        val delta =
          if (caretPosition.line in correspondingOldInterval.contentLines) destinationInterval.firstContentLine - correspondingOldInterval.firstContentLine
          else destinationInterval.lines.first - correspondingOldInterval.lines.first
        caret.moveToLogicalPosition(LogicalPosition(caretPosition.line + delta, caretPosition.column))
      }
    }
  }

  /**
   * Narrows the selection to the primary cell, then merges its neighbour in the given direction
   * into it; nothing happens at the notebook edge.
   */
  fun mergePrimaryCell(editor: EditorImpl, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, actionDest: ActionDestination) {
    val primaryInterval = cellSelection.primarySelectedCell
    val otherPrimaryInterval = when (actionDest) {
      ActionDestination.UP -> primaryInterval.ordinal - 1
      ActionDestination.DOWN -> primaryInterval.ordinal + 1
    }.let {
      cellLines.intervals.getOrNull(it)
    } ?: return
    cellSelection.selectSingleCell(primaryInterval)
    NotebookCellLinesActionUtil.mergeCells(editor, primaryInterval, listOf(otherPrimaryInterval), NotebookIntervalPointerFactory.getOrNull(editor))
  }

  /**
   * Cells below are handled first: removing them and appending their text changes nothing above,
   * so the target's line numbers stay valid. Text from cells above is then inserted at the
   * target's first content line, which leaves the lines of the cells above unchanged for their
   * removal. Source contents are joined with line breaks, and output removal is registered for
   * undo. Does nothing when the editor has no project.
   */
  fun mergeCells(editor: EditorImpl, target: Interval, sources: List<Interval>, ptrFactory: NotebookIntervalPointerFactory?) {
    val document = editor.document
    val project = editor.project ?: return
    val undoManager = UndoManager.getInstance(project)
    val cellsAbove = sources.filter { it.ordinal < target.ordinal }.sorted()
    val cellsBelow = sources.filter { it.ordinal > target.ordinal }.sorted()
    if (cellsBelow.isNotEmpty()) {
      val textBelow = cellsBelow.joinToString("\n") { document.getContentText(it) }
      undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, cellsBelow))
      with(NotebookCellLinesDocumentUtils) { document.removeCells(cellsBelow, ptrFactory) }
      document.insertString(
        document.getLineEndOffset(target.lastContentLine),
        "\n$textBelow"
      )
    }
    if (cellsAbove.isNotEmpty()) {
      val textAbove = cellsAbove.joinToString("\n") { document.getContentText(it) }
      document.insertString(
        document.getLineStartOffset(target.firstContentLine),
        "$textAbove\n"
      )
      undoManager.undoableActionPerformed(RemoveOutputsUndoableAction(editor, cellsAbove))
      with(NotebookCellLinesDocumentUtils) { document.removeCells(cellsAbove, ptrFactory) }
    }
  }

  /** Reads the cell at [ordinal] again from the document, when the editor shows cells. */
  fun updateCell(editor: Editor, ordinal: Int) {
    NotebookCellInlayManager.get(editor)?.getCell(ordinal)?.update()
  }

  /**
   * UP inserts before the first cell of the primary selected region; DOWN inserts after its last
   * cell, or at ordinal 0 when the document is empty. Returns when the clipboard holds no notebook
   * cell contents.
   */
  fun pasteCell(
    project: Project,
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    selectionModel: NotebookCellSelectionModel,
    direction: ActionDestination,
  ) {
    val cellsFromClipboard = NotebookCellsContents.fromClipboard ?: return
    val document = editor.document

    val targetOrdinal = when (direction) {
      ActionDestination.UP -> selectionModel.primarySelectedRegion.first().ordinal
      ActionDestination.DOWN -> if (document.textLength > 0) selectionModel.primarySelectedRegion.last().ordinal + 1 else 0
    }

    val editHelper = NotebookCellLinesEditHelper.get(editor)
    val clipboardText = editHelper?.makeInsertedCells(cellsFromClipboard, targetOrdinal) ?: cellsFromClipboard.rawText
    val insertedCells = with(NotebookCellLinesDocumentUtils) { document.insertCells(cellLines, clipboardText, targetOrdinal, false) }
    // The selection moves to the first pasted cell.
    selectionModel.selectSingleCell(insertedCells.first())

    cellsFromClipboard.jupyterCells?.let { clipboardJupyterCells ->
      trySetJupyterOutputs(editor, cellLines, insertedCells, clipboardJupyterCells, false)
      UndoManager.getInstance(project).undoableActionPerformed(SetOutputsUndoableAction(editor, insertedCells, clipboardJupyterCells))
    }

    with(NotebookCellLinesEditorUtils) { editor.scrollTo(insertedCells.first().lines.first, ScrollType.MAKE_VISIBLE) }
  }

  /**
   * Writes each captured cell data onto the notebook cell at the paired inserted ordinal, pairing
   * by position, then notifies output listeners through that cell's interval pointer. setCellId
   * and setCellType are passed straight to setToCell. Returns without changes when the notebook
   * cannot be obtained.
   */
  fun trySetJupyterOutputs(
    editor: EditorImpl,
    cellLines: NotebookCellLines,
    insertedCells: List<Interval>,
    clipboardJupyterCells: List<JupyterCellData>,
    setCellId: Boolean,
    setCellType: Boolean = true,
  ) {
    val updatedNotebook = getUpdatedJupyterNotebook(editor, cellLines) ?: return

    clipboardJupyterCells.zip(insertedCells).forEach { (cellData, inserted) ->
      val newCell = updatedNotebook.getCell(inserted.ordinal)
      cellData.setToCell(newCell, setCellId, setCellType)
      // A missing factory or pointer skips only the notification; the data is already on the cell.
      val ptrFactory = NotebookIntervalPointerFactory.getOrNull(editor) ?: return@forEach
      val intervalPtr = ptrFactory.getForOrdinalIfExists(inserted.ordinal) ?: return@forEach
      updatedNotebook.listeners.outputListeners.multicaster.outputUpdated(updatedNotebook, intervalPtr)
    }
  }

  fun getUpdatedJupyterNotebook(editor: EditorImpl, cellLines: NotebookCellLines): JupyterNotebook? {
    return getUpdatedJupyterFile(editor, cellLines)?.notebook
  }

  /**
   * Commits the document so the notebook model is rebuilt from the current text. The assertion,
   * when assertions are enabled, checks that the notebook has as many cells as cellLines has
   * intervals. Returns null when there is no notebook virtual file or no project.
   */
  fun getUpdatedJupyterFile(editor: EditorImpl, cellLines: NotebookCellLines): BackedNotebookVirtualFile? {
    val jupyterNotebookFile = with(NotebookCellLinesEditorUtils) { editor.notebookVirtualFile } ?: return null
    val project = editor.project ?: return null
    val documentManager = PsiDocumentManager.getInstance(project)
    documentManager.commitDocument(editor.document)
    assert(jupyterNotebookFile.notebook.cellsCount() == cellLines.intervals.size) {
      "Jupyter Notebook hasn't updated model yet"
    }
    return jupyterNotebookFile
  }

  /**
   * The primary cell is the anchor. Moving away from it extends the region; moving toward it drops
   * the far end. With region 3..5: if the primary is 5, UP selects 2; if the primary is 3, UP
   * removes 5, leaving 3..4. A one-cell region matches both ends, so it always extends.
   */
  fun expandSelection(editor: Editor, cellLines: NotebookCellLines, model: NotebookCellSelectionModel, direction: ActionDestination) {
    val primarySelectedCell = model.primarySelectedCell
    val selectedRegion = model.primarySelectedRegion
    val toSelect: Interval?
    when (direction) {
      ActionDestination.UP -> {
        when (primarySelectedCell) {
          selectedRegion.last() -> {
            toSelect = cellLines.intervals.getOrNull(selectedRegion.first().ordinal - 1)
            toSelect?.let { model.selectCell(it) }
            toSelect?.lines?.first?.let { with(NotebookCellLinesEditorUtils) { editor.scrollTo(it, ScrollType.MAKE_VISIBLE) } }
          }
          else -> {
            model.removeSelection(selectedRegion.last())
            // Reached only when the primary is not the last cell, so the region has at least two
            // cells and this index exists.
            toSelect = selectedRegion[selectedRegion.lastIndex - 1]
            with(NotebookCellLinesEditorUtils) { editor.scrollTo(toSelect.lines.first, ScrollType.MAKE_VISIBLE) }
          }
        }
      }
      ActionDestination.DOWN -> {
        when (primarySelectedCell) {
          selectedRegion.first() -> {
            toSelect = cellLines.intervals.getOrNull(selectedRegion.last().ordinal + 1)
            toSelect?.let { model.selectCell(it) }
            toSelect?.lines?.last?.let { with(NotebookCellLinesEditorUtils) { editor.scrollTo(it, ScrollType.MAKE_VISIBLE) } }
          }
          else -> {
            model.removeSelection(selectedRegion.first())
            toSelect = selectedRegion[1]
            with(NotebookCellLinesEditorUtils) { editor.scrollTo(toSelect.lines.last, ScrollType.MAKE_VISIBLE) }
          }
        }
      }
    }
    (editor as EditorEx).gutterComponentEx.repaint()
  }

  /**
   * Text from splitAtOffset to the end of the content becomes a new cell after this one and is
   * then deleted from the original. Returns without changes when there is no notebook file, when
   * the offset lies outside the content, or when the cell can't be delimited.
   */
  fun trySplitCellAtOffset(
    editor: Editor,
    cell: Interval,
    splitAtOffset: Int,
    cellLines: NotebookCellLines,
    editHelper: NotebookCellLinesEditHelper?
  ) {
    val oldCellsContent = NotebookCellsContents(editor as EditorImpl, listOf(cell))
    val notebook = with(NotebookCellLinesEditorUtils) { editor.notebookVirtualFile }?.notebook ?: return
    val document = editor.document
    // Without an edit helper, the new cell can only be built from the cell's own markers.
    if (editHelper == null && !cell.markers.hasTopLine && !cell.markers.hasBottomLine) return
    if (max(1, document.lineCount) <= cell.firstContentLine) return
    val cellBeginning = document.getLineStartOffset(cell.firstContentLine)
    val cellEnd = document.getLineEndOffset(cell.lastContentLine)
    if (splitAtOffset !in cellBeginning..cellEnd) return
    val placeToSplitLine = document.getLineNumber(splitAtOffset)
    val isSplitAtLineStart = document.getLineStartOffset(placeToSplitLine) == splitAtOffset
    val isSplitAtLineEnd = document.getLineEndOffset(placeToSplitLine) == splitAtOffset
    // When splitting at the end of a non-empty line, the leading line break is dropped: content
    // "a\nb" split at offset 1 gives "\nb", and the new cell gets "b".
    val afterSplitText = document.getText(TextRange(splitAtOffset, cellEnd))
      .let { if (isSplitAtLineEnd && !isSplitAtLineStart) it.drop(1) else it }
    val newCellText = makeCellWithText(afterSplitText, document, cell, editHelper)
    // The insertion comes after the cell, so the offsets used for the later deletion stay valid.
    val newCells = with(NotebookCellLinesDocumentUtils) { document.insertCells(cellLines, newCellText, cell.ordinal + 1, true) }

    editor.caretModel.primaryCaret.moveToLogicalPosition(LogicalPosition(newCells.first().firstContentLine, 0))
    // Pointers are adjusted only when exactly one cell was inserted.
    newCells.singleOrNull()?.let { newCell ->
      NotebookIntervalPointerFactory.getOrNull(editor)?.modifyPointers(listOf(NotebookIntervalPointerFactory.Swap(cell.ordinal, newCell.ordinal)))
    }

    // When splitting at the start of a line other than the first, the preceding line break is
    // removed too: content "a\nb" split at offset 2 deletes from offset 1, leaving "a".
    val deleteStartOffset =
      if (isSplitAtLineStart && placeToSplitLine > cell.firstContentLine) splitAtOffset - 1
      else splitAtOffset
    document.deleteString(deleteStartOffset, cellEnd)

    // Outputs captured before the edit move to the new cell(s), and the original cell's outputs
    // are cleared and announced to listeners.
    oldCellsContent.jupyterCells?.let { jupyterCells ->
      trySetJupyterOutputs(editor, cellLines, newCells, jupyterCells, false)
      UndoManager.getInstance(editor.project!!).undoableActionPerformed(SetOutputsUndoableAction(editor, newCells, jupyterCells))
    }
    notebook.getCell(cell.ordinal).outputs = null
    NotebookIntervalPointerFactory.getOrNull(editor)
      ?.getForOrdinalIfExists(cell.ordinal)?.let { ptr ->
        notebook.outputUpdated(ptr)
      }
  }

  /**
   * Without a helper, the text is wrapped in the original cell's top and bottom markers; markers
   * that are absent are skipped by listOfNotNull.
   */
  fun makeCellWithText(text: String, document: Document, cell: Interval, editHelper: NotebookCellLinesEditHelper?) =
    editHelper?.makeCell(text, cell.type) ?: listOfNotNull(cell.getTopMarker(document), text, cell.getBottomMarker(document)).joinToString("\n")

  /**
   * Walks the selection backwards, so when it is in document order, each replacement only shifts
   * lines below the cells still to be processed. Cells already of the target type are skipped, and
   * nothing happens without an edit helper.
   */
  fun convertCells(editor: Editor, cellLines: NotebookCellLines, cellSelection: NotebookCellSelectionModel, newType: JupyterLangData) {
    val editHelper = NotebookCellLinesEditHelper.get(editor) ?: return
    val document = editor.document
    val selectedCells = cellSelection.selectedCells.reversed()
    selectedCells.forEach { cell ->
      val cellCellType = with(JupyterCellLinesProvider.Util) { cell.jupyterCellType }
      if (cellCellType != newType.jupyterCellType) {
        val cellContentText = document.getContentText(cell)
        // A header suffix is used only when the target type is CODE; otherwise the header is null.
        val chosenHeader = newType.run {
          headerSuffix.takeIf { cellType == NotebookCellLines.CellType.CODE }
        }
        val newCell = editHelper.makeCell(cellContentText.toString(), newType.cellType, chosenHeader) ?: return@forEach
        editor.caretModel.runBatchCaretOperation {
          with(NotebookCellLinesDocumentUtils) { document.replaceCell(cellLines, cell, newCell) }
        }
      }
    }
  }

  /**
   * Keeps the current primary cell if it survives. Otherwise it picks the nearest surviving cell
   * below, then above. If every cell is removed, it returns the first interval. Example with cells
   * 0..4: removing {2,3} with primary 2 gives 4; removing {3,4} with primary 4 gives 2.
   */
  fun findNewPrimaryCell(removedCells: Set<Interval>, selectionModel: NotebookCellSelectionModel, cellLines: NotebookCellLines): Interval {
    if (removedCells.size == cellLines.intervals.size) {
      return cellLines.intervals.first()
    }
    val currentPrimaryCell = selectionModel.primarySelectedCell
    if (!removedCells.contains(selectionModel.primarySelectedCell)) {
      return currentPrimaryCell
    }

    // look for the nearest cell below
    val sequenceOfIntervals = cellLines.intervals
    // The iterator starts at the primary cell and drop(1) skips it; in the reversed list, index
    // lastIndex - ordinal points at the same primary cell.
    return sequenceOfIntervals.listIterator(currentPrimaryCell.ordinal).asSequence().drop(1)
      .firstOrNull { it !in removedCells }
    ?:
    // if no such one exists, look for the nearest cell above
    sequenceOfIntervals.asReversed().listIterator(sequenceOfIntervals.lastIndex - currentPrimaryCell.ordinal).asSequence().drop(1)
      .firstOrNull { it !in removedCells }!!
  }
}
