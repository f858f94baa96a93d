// Stand-in for the host's console view: text printed to it is kept back until flushed into a lazily created console editor.
package com.intellij.execution.impl;

import com.intellij.execution.filters.Filter;
import com.intellij.execution.process.ProcessHandler;
import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.actionSystem.ActionUpdateThread;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.project.Project;
import com.intellij.psi.search.GlobalSearchScope;
import java.awt.BorderLayout;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class ConsoleViewImpl extends JPanel implements ConsoleView, Disposable {
  private final Project project;
  private final List<Filter> filters = new ArrayList<>();
  private final StringBuilder deferred = new StringBuilder();
  private EditorEx editor;

  public ConsoleViewImpl(Project project, GlobalSearchScope searchScope, boolean viewer, boolean usePredefinedMessageFilter) {
    // The search scope and both flags are ignored in this stub.
    super(new BorderLayout());
    this.project = project;
  }

  public Project getProject() { return project; }

  private String helpId;
  public void setHelpId(String helpId) { this.helpId = helpId; }

  /** Drops the text shown and the text not yet flushed. */
  public void clear() {
    deferred.setLength(0);
    deferredColours.clear();
    if (editor != null) editor.getDocument().setText("");
  }

  /** Null until {@link #getComponent()} creates the editor. */
  public Editor getEditor() { return editor; }

  @Override
  public JComponent getComponent() {
    if (editor == null) {
      editor = doCreateConsoleEditor();
      add(editor.getComponent(), BorderLayout.CENTER);
    }
    return this;
  }

  protected EditorEx doCreateConsoleEditor() {
    return (EditorEx)EditorFactory.getInstance().createViewer(new DocumentImpl(""), project, EditorKind.CONSOLE);
  }

  /** Printed text not yet flushed whose content type has colours: start, end and the type. */
  private final List<Object[]> deferredColours = new ArrayList<>();

  /**
   * Text stays hidden until flushDeferredText is called; the host also flushes on its own timer.
   */
  public void print(String text, ConsoleViewContentType contentType) {
    if (contentType != null && contentType.getAttributes() != null) deferredColours.add(new Object[]{deferred.length(), deferred.length() + text.length(), contentType});
    deferred.append(text);
  }

  /** Moves the text printed so far into the editor's document; text of a coloured content type gets a highlighter of its colours. */
  public void flushDeferredText() {
    if (editor == null || deferred.length() == 0) return;
    int start = editor.getDocument().getTextLength();
    editor.getDocument().insertString(start, deferred.toString());
    for (Object[] range : deferredColours) {
      editor.getMarkupModel().addRangeHighlighter(start + (int)range[0], start + (int)range[1], 0,
        ((ConsoleViewContentType)range[2]).getAttributes(), com.intellij.openapi.editor.markup.HighlighterTargetArea.EXACT_RANGE);
    }
    deferredColours.clear();
    deferred.setLength(0);
  }

  /** The text shown so far, and the text printed but not yet flushed. */
  public String getText() { return (editor == null ? "" : editor.getDocument().getText()) + deferred; }

  /** Folds the lines printed between the two lines; the stand-in host has no console folding rules. */
  public void updateFoldings(int startLine, int endLine) { }

  public void scrollTo(int offset) {
    if (editor != null) editor.getCaretModel().moveToOffset(offset);
  }

  /**
   * Filters are only stored here and no line is ever run through them, unlike the host.
   */
  public void addMessageFilter(Filter filter) { filters.add(filter); }
  public void clearMessageFilters() { filters.clear(); }
  public void rehighlightHyperlinksAndFoldings() { }

  /** Prints the process's output here as it comes, on the UI thread (standard error as error text), flushed into a shown console. */
  @Override
  public void attachToProcess(ProcessHandler processHandler) {
    processHandler.addProcessListener(new com.intellij.execution.process.ProcessListener() {
      @Override
      public void onTextAvailable(com.intellij.execution.process.ProcessEvent event, com.intellij.openapi.util.Key outputType) {
        ConsoleViewContentType type = outputType == com.intellij.execution.process.ProcessOutputTypes.STDERR
                                      ? ConsoleViewContentType.ERROR_OUTPUT : ConsoleViewContentType.getConsoleViewType(outputType);
        javax.swing.SwingUtilities.invokeLater(() -> { print(event.getText(), type); flushDeferredText(); });
      }
    });
  }

  public ActionUpdateThread getActionUpdateThread() { return ActionUpdateThread.EDT; }

  @Override
  public void dispose() {
    if (editor != null) EditorFactory.getInstance().editorReleased(editor);
  }
}
