// Stand-in for the host's base of text diff viewers: the request's document contents, their editors
// (made by the host's editor factory), the text comparison and the rediff cycle.
package com.intellij.diff.tools.simple;

import com.intellij.diff.DiffContext;
import com.intellij.diff.FrameDiffTool;
import com.intellij.diff.contents.DiffContent;
import com.intellij.diff.contents.DocumentContent;
import com.intellij.diff.requests.ContentDiffRequest;
import com.intellij.diff.requests.DiffRequest;
import com.intellij.diff.tools.util.DiffPanel;
import com.intellij.diff.tools.util.FoldingModelSupport;
import com.intellij.diff.tools.util.text.TextDiffProvider;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.progress.EmptyProgressIndicator;
import com.intellij.openapi.progress.ProgressIndicator;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;

public abstract class DiffViewerBase implements FrameDiffTool.DiffViewer {
  protected static final Logger LOG = Logger.getInstance(DiffViewerBase.class);

  protected final DiffContext myContext;
  protected final ContentDiffRequest myRequest;
  protected final TextDiffProvider myTextDiffProvider = new TextDiffProvider();
  protected final FoldingModelSupport myFoldingModel = new FoldingModelSupport();
  protected final DiffPanel myPanel = new DiffPanel();
  private List<EditorEx> myEditors;

  protected DiffViewerBase(DiffContext context, DiffRequest request) {
    myContext = context;
    myRequest = (ContentDiffRequest)request;
  }

  public DiffContext getContext() { return myContext; }
  public ContentDiffRequest getRequest() { return myRequest; }
  public DiffPanel getPanel() { return myPanel; }
  public FoldingModelSupport getFoldingModel() { return myFoldingModel; }
  public FoldingModelSupport.Settings getFoldingModelSettings() { return new FoldingModelSupport.Settings(4, false); }

  /** The non-empty contents, in the request's order. */
  public List<DocumentContent> getContents() {
    List<DocumentContent> contents = new ArrayList<>();
    for (DiffContent content : myRequest.getContents()) if (content instanceof DocumentContent d) contents.add(d);
    return contents;
  }

  /** One viewer editor per document content, made on first use. */
  public List<EditorEx> getEditors() {
    if (myEditors == null) {
      myEditors = new ArrayList<>();
      for (DocumentContent content : getContents()) {
        myEditors.add((EditorEx)EditorFactory.getInstance().createViewer(content.getDocument(), myContext.getProject(), EditorKind.DIFF));
      }
    }
    return myEditors;
  }

  /** Computes the differences and applies them, as the host does after each change of the contents. */
  public void rediff() {
    // Runs the comparison and applies it at once on the calling thread, unlike the host, which
    // computes in the background.
    performRediff(new EmptyProgressIndicator()).run();
    onAfterRediff();
  }

  protected abstract Runnable performRediff(ProgressIndicator indicator);

  protected void onAfterRediff() { }

  protected Runnable applyNotification(JComponent notification) {
    return () -> {
      myPanel.resetNotifications();
      if (notification != null) myPanel.addNotification(notification);
    };
  }
}
