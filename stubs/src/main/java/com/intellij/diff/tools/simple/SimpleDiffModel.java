// Stand-in for the host's changes of a two-sided diff viewer, each with its painting.
package com.intellij.diff.tools.simple;

import java.util.ArrayList;
import java.util.List;

public class SimpleDiffModel {
  protected final SimpleDiffViewer myViewer;
  private final List<SimpleDiffChange> changes = new ArrayList<>();
  private final List<SimpleDiffChangeUi> uis = new ArrayList<>();
  private boolean contentsEqual;

  public SimpleDiffModel(SimpleDiffViewer viewer) { myViewer = viewer; }

  public List<SimpleDiffChange> getAllChanges() { return List.copyOf(changes); }
  public List<SimpleDiffChangeUi> getChangeUis() { return List.copyOf(uis); }
  public boolean isContentsEqual() { return contentsEqual; }

  /** Replaces the changes; a null list means they could not be computed. */
  public void setChanges(List<SimpleDiffChange> newChanges, boolean isContentsEqual) {
    clear();
    if (newChanges != null) {
      changes.addAll(newChanges);
      for (SimpleDiffChange change : newChanges) {
        SimpleDiffChangeUi ui = myViewer.createUi(change);
        ui.installHighlighter();
        uis.add(ui);
      }
    }
    contentsEqual = isContentsEqual;
  }

  public void clear() {
    uis.forEach(SimpleDiffChangeUi::destroyHighlighter);
    uis.clear();
    changes.clear();
    contentsEqual = false;
  }
}
