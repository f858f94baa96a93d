// Stand-in for the host's side-by-side diff viewer of two documents: compares them by lines, keeps the
// changes in its model and reports a status text.
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.contents.EmptyContent;
import com.intellij.diff.fragments.LineFragment;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.util.KeyboardModifierListener;
import com.intellij.diff.util.DiffUtil;
import com.intellij.diff.util.Side;
import com.intellij.openapi.diff.DiffBundle;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.ArrayList;
import java.util.List;

public class SimpleDiffViewer extends DiffViewerBase {
  protected SimpleDiffModel myModel = new SimpleDiffModel(this);
  private final KeyboardModifierListener myModifierProvider = new KeyboardModifierListener();
  private boolean myAligningViewModeSupported = true;
  private boolean myAlignChanges;

  public SimpleDiffViewer(DiffContext context, DiffRequest request) { super(context, request); }

  /** Two sides, each a document or empty. */
  public static boolean canShowRequest(DiffContext context, DiffRequest request) {
    if (!(request instanceof ContentDiffRequest r) || r.getContents().size() != 2) return false;
    for (DiffContent content : r.getContents()) if (!(content instanceof DocumentContent || content instanceof EmptyContent)) return false;
    return true;
  }

  public SimpleDiffModel getModel() { return myModel; }
  public void setModel(SimpleDiffModel model) { myModel = model; }

  public boolean getAligningViewModeSupported() { return myAligningViewModeSupported; }
  public void setAligningViewModeSupported(boolean supported) { myAligningViewModeSupported = supported; }
  public boolean needAlignChanges() { return myAligningViewModeSupported && myAlignChanges; }
  public void setAlignChanges(boolean align) { myAlignChanges = align; }

  public KeyboardModifierListener getModifierProvider() { return myModifierProvider; }

  public DocumentContent getContent1() { return (DocumentContent)myRequest.getContents().get(0); }
  public DocumentContent getContent2() { return (DocumentContent)myRequest.getContents().get(1); }
  public EditorEx getEditor1() { return getEditors().get(0); }
  public EditorEx getEditor2() { return getEditors().get(1); }
  public EditorEx getEditor(Side side) { return side.select(getEditor1(), getEditor2()); }

  @Override
  protected Runnable performRediff(ProgressIndicator indicator) { return computeDifferences(indicator); }

  /**
   * Unlike the host, which shows a too-big notification when the comparison throws
   * DiffTooBigException, this stub lets any exception from the comparison reach the caller of
   * rediff.
   */
  protected Runnable computeDifferences(ProgressIndicator indicator) {
    CharSequence text1 = getContent1().getDocument().getImmutableCharSequence();
    CharSequence text2 = getContent2().getDocument().getImmutableCharSequence();
    List<LineFragment> fragments = myTextDiffProvider.compare(text1, text2, indicator);
    List<SimpleDiffChange> changes = new ArrayList<>();
    for (LineFragment fragment : fragments) changes.add(new SimpleDiffChange(changes.size(), fragment));
    return apply(changes, fragments.isEmpty() && text1.toString().equals(text2.toString()));
  }

  protected Runnable apply(List<SimpleDiffChange> changes, boolean isContentsEqual) {
    return () -> myModel.setChanges(changes, isContentsEqual);
  }

  protected SimpleDiffChangeUi createUi(SimpleDiffChange change) { return new SimpleDiffChangeUi(this, change); }

  public String getStatusTextMessage() {
    if (myTextDiffProvider.isHighlightingDisabled()) return DiffBundle.message("diff.highlighting.disabled.text");
    List<SimpleDiffChange> changes = myModel.getAllChanges();
    return DiffUtil.getStatusText(changes.size(), (int)changes.stream().filter(SimpleDiffChange::isExcluded).count(), myModel.isContentsEqual());
  }
}
