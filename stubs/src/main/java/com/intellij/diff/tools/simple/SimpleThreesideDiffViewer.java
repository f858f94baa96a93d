// Stand-in for the host's three-sided diff viewer (left, base, right): compares both sides with the
// base by lines and keeps the merge fragments.
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.fragments.MergeLineFragment;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.util.FoldingModelSupport;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.List;

public class SimpleThreesideDiffViewer extends DiffViewerBase {
  private List<MergeLineFragment> myFragments = List.of();
  private FoldingModelSupport.Data myFoldingState;

  public SimpleThreesideDiffViewer(DiffContext context, DiffRequest request) { super(context, request); }

  public static boolean canShowRequest(DiffContext context, DiffRequest request) {
    if (!(request instanceof ContentDiffRequest r) || r.getContents().size() != 3) return false;
    for (DiffContent content : r.getContents()) if (!(content instanceof DocumentContent)) return false;
    return true;
  }

  public List<MergeLineFragment> getFragments() { return myFragments; }
  public FoldingModelSupport.Data getFoldingState() { return myFoldingState; }

  /**
   * A DiffTooBigException from the comparison reaches the caller here, while the host's
   * three-sided viewer shows a notification in its place.
   */
  @Override
  protected Runnable performRediff(ProgressIndicator indicator) {
    List<DocumentContent> contents = getContents();
    List<MergeLineFragment> fragments = myTextDiffProvider.compare(contents.get(0).getDocument().getImmutableCharSequence(),
                                                                   contents.get(1).getDocument().getImmutableCharSequence(),
                                                                   contents.get(2).getDocument().getImmutableCharSequence(), indicator);
    return apply(fragments, myFoldingModel.createState(fragments, getFoldingModelSettings()));
  }

  protected Runnable apply(List<MergeLineFragment> fragments, FoldingModelSupport.Data foldingState) {
    return () -> {
      myPanel.resetNotifications();
      myFragments = fragments;
      myFoldingState = foldingState;
    };
  }
}
