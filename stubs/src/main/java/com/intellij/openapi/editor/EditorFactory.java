// Stand-in for the host's registry of open editors.
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class EditorFactory {
  private final List<Editor> editors = new CopyOnWriteArrayList<>();

  public static EditorFactory getInstance() { return ApplicationManager.getApplication().getService(EditorFactory.class); }

  /** Called by the host when it opens or closes an editor. */
  public void editorCreated(Editor editor) { editors.add(editor); }
  public void editorReleased(Editor editor) { editors.remove(editor); }

  public Editor[] getAllEditors() { return editors.toArray(new Editor[0]); }
  public Stream<Editor> editors(Document document) { return editors.stream().filter(e -> e.getDocument() == document); }
  public Editor[] getEditors(Document document) { return editors(document).toArray(Editor[]::new); }

  /** A read-only editor of a document; the stand-in host has no editor window to make one. */
  public Editor createViewer(Document document, com.intellij.openapi.project.Project project, EditorKind kind) {
    throw new UnsupportedOperationException("stand-in host: no editor window");
  }
}
