// Stand-in for the host's diff viewer of a document against nothing: the whole content was inserted
// (right side) or deleted (left side).
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.EmptyContent;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.util.Side;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.List;

public class SimpleOnesideDiffViewer extends DiffViewerBase {
  private final Side mySide;

  public SimpleOnesideDiffViewer(DiffContext context, DiffRequest request) {
    super(context, request);
    List<DiffContent> contents = myRequest.getContents();
    mySide = contents.size() == 2 && contents.get(0) instanceof EmptyContent ? Side.RIGHT : Side.LEFT;
  }

  /** One document, alone or beside an empty side. */
  public static boolean canShowRequest(DiffContext context, DiffRequest request) {
    if (!(request instanceof ContentDiffRequest r)) return false;
    List<DiffContent> contents = r.getContents();
    if (contents.size() == 1) return contents.get(0) instanceof DocumentContent;
    return contents.size() == 2 && contents.stream().filter(c -> c instanceof EmptyContent).count() == 1
           && contents.stream().anyMatch(c -> c instanceof DocumentContent);
  }

  public Side getSide() { return mySide; }
  public DocumentContent getContent() { return getContents().get(0); }
  public EditorEx getEditor() { return getEditors().get(0); }

  /**
   * Computes and paints nothing in this stub, while the host's one-sided viewer highlights the
   * whole document as inserted or deleted.
   */
  @Override
  protected Runnable performRediff(ProgressIndicator indicator) { return () -> { }; }
}
