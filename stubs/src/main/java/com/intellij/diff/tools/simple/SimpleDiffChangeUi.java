// Stand-in for the host's painting of one change in a two-sided diff viewer: its highlighters and
// gutter operations on each side.
package com.intellij.diff.tools.simple;

import com.intellij.diff.util.DiffGutterOperation;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.markup.RangeHighlighter;
import java.util.ArrayList;
import java.util.List;

public class SimpleDiffChangeUi {
  protected final SimpleDiffViewer myViewer;
  protected final SimpleDiffChange myChange;
  protected final List<RangeHighlighter> myHighlighters = new ArrayList<>();
  protected final List<DiffGutterOperation> myOperations = new ArrayList<>();

  public SimpleDiffChangeUi(SimpleDiffViewer viewer, SimpleDiffChange change) {
    myViewer = viewer;
    myChange = change;
  }

  public void installHighlighter() {
    for (Side side : Side.values()) {
      createHighlighter(side);
      myOperations.add(createOperation(side, (ctrl, shift, alt) -> null));
    }
  }

  public void destroyHighlighter() {
    for (RangeHighlighter highlighter : myHighlighters) highlighter.dispose();
    myHighlighters.clear();
    myOperations.clear();
  }

  /**
   * Empty here, so this stub adds no range highlighters to either editor, whereas the host paints
   * each change in both editors.
   */
  protected void createHighlighter(Side side) { }

  protected DiffGutterOperation createOperation(Side side, DiffGutterOperation.ModifiersRendererBuilder builder) {
    return new DiffGutterOperation.WithModifiers(myViewer.getEditor(side), side.getStartOffset(myChange.getFragment()),
                                                 myViewer.getModifierProvider(), builder);
  }
}
