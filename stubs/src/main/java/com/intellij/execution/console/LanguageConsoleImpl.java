// Stand-in for the host's language console: a history viewer and an input editor over a light file of the console's language.
package com.intellij.execution.console;

import com.intellij.execution.impl.ConsoleViewImpl;
import com.intellij.lang.Language;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.impl.DocumentImpl;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.testFramework.LightVirtualFile;
import java.awt.BorderLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public class LanguageConsoleImpl extends ConsoleViewImpl implements LanguageConsoleView {
  private final LightVirtualFile virtualFile;
  private final EditorEx historyViewer;
  private final EditorEx consoleEditor;
  private String title;

  public LanguageConsoleImpl(Project project, String title, Language language) {
    super(project, null, true, true);
    this.title = title;
    // The language argument is not given to this file, which the host makes in the console's
    // language.
    virtualFile = new LightVirtualFile(title, "");
    historyViewer = doCreateHistoryEditor();
    Document input = FileDocumentManager.getInstance().getDocument(virtualFile);
    consoleEditor = (EditorEx)EditorFactory.getInstance().createViewer(input, project, EditorKind.CONSOLE);
    consoleEditor.setViewer(false);
  }

  /** The history viewer: a read-only editor of its own document. */
  protected EditorEx doCreateHistoryEditor() {
    return (EditorEx)EditorFactory.getInstance().createViewer(new DocumentImpl(""), getProject(), EditorKind.CONSOLE);
  }

  /** The history viewer above the input editor. */
  protected JComponent createCenterComponent() {
    JPanel panel = new JPanel(new BorderLayout());
    panel.add(historyViewer.getComponent(), BorderLayout.CENTER);
    panel.add(consoleEditor.getComponent(), BorderLayout.SOUTH);
    return panel;
  }

  public String getTitle() { return title; }
  public void setTitle(String title) { this.title = title; }

  @Override public VirtualFile getVirtualFile() { return virtualFile; }
  @Override public EditorEx getHistoryViewer() { return historyViewer; }
  @Override public EditorEx getConsoleEditor() { return consoleEditor; }
  @Override public Document getEditorDocument() { return consoleEditor.getDocument(); }
}
