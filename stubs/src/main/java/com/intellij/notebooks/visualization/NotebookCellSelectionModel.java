// Stand-in for the host's model of the selected cells of a notebook editor.
package com.intellij.notebooks.visualization;

import java.util.List;

/**
 * Exposes the selected cells as intervals, grouped in regions, with one primary cell.
 */
public interface NotebookCellSelectionModel {
  NotebookCellLines.Interval getPrimarySelectedCell();
  List<NotebookCellLines.Interval> getPrimarySelectedRegion();
  List<NotebookCellLines.Interval> getSelectedCells();
  List<List<NotebookCellLines.Interval>> getSelectedRegions();
  boolean isSelectedCell(NotebookCellLines.Interval cell);
  void selectCell(NotebookCellLines.Interval cell, boolean makePrimary);
  default void selectCell(NotebookCellLines.Interval cell) { selectCell(cell, false); }
  void removeSelection(NotebookCellLines.Interval cell);
  void selectSingleCell(NotebookCellLines.Interval cell);
}
