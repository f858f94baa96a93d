// Stand-in for the host's registry of open editors.
package com.intellij.openapi.editor;

import com.intellij.openapi.application.ApplicationManager;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Stream;

public class EditorFactory {
  private final List<Editor> editors = new CopyOnWriteArrayList<>();

  public static EditorFactory getInstance() { return ApplicationManager.getApplication().getService(EditorFactory.class); }

  private static final com.intellij.openapi.extensions.ExtensionPointName<com.intellij.openapi.editor.event.EditorFactoryListener> LISTENER_EP =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.editorFactoryListener");

  /** Called by the host when it opens or closes an editor; plugin.xml's editor factory listeners are told. */
  public void editorCreated(Editor editor) {
    editors.add(editor);
    for (var listener : LISTENER_EP.getExtensionList()) listener.editorCreated(new com.intellij.openapi.editor.event.EditorFactoryEvent(this, editor));
  }
  public void editorReleased(Editor editor) {
    if (!editors.remove(editor)) return;
    for (var listener : LISTENER_EP.getExtensionList()) listener.editorReleased(new com.intellij.openapi.editor.event.EditorFactoryEvent(this, editor));
  }

  public Editor[] getAllEditors() { return editors.toArray(new Editor[0]); }
  public Stream<Editor> editors(Document document) { return editors.stream().filter(e -> e.getDocument() == document); }
  public Editor[] getEditors(Document document) { return editors(document).toArray(Editor[]::new); }

  /** A read-only editor of a document: the stand-in editor, registered as created. */
  public Editor createViewer(Document document, com.intellij.openapi.project.Project project, EditorKind kind) {
    com.intellij.openapi.editor.impl.EditorImpl editor = new com.intellij.openapi.editor.impl.EditorImpl(document, project, kind);
    editor.setViewer(true);
    editorCreated(editor);
    return editor;
  }

  /** Closes an editor made here: it is no longer listed and it is disposed. */
  public void releaseEditor(Editor editor) {
    editorReleased(editor);
    if (editor instanceof com.intellij.openapi.editor.impl.EditorImpl impl) impl.release();
  }
}
