// Stand-in for the host's provider of plain text editors: a file editor over the file's document.
package com.intellij.openapi.fileEditor.impl.text;

import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorKind;
import com.intellij.openapi.fileEditor.FileDocumentManager;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorState;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;
import javax.swing.JComponent;

public class TextEditorProvider {
  private static final TextEditorProvider INSTANCE = new TextEditorProvider();

  public static TextEditorProvider getInstance() { return INSTANCE; }

  /** The plain text editor's stored state; the stand-in editor keeps none. */
  public FileEditorState readState(org.jdom.Element sourceElement, Project project, VirtualFile file) { return FileEditorState.INSTANCE; }
  public void writeState(FileEditorState state, Project project, org.jdom.Element targetElement) {}

  public FileEditor createEditor(Project project, VirtualFile file) {
    // Unlike the host, whose text editor can edit the file, this stub shows the document in a
    // viewer, which can't be typed into.
    Editor editor = EditorFactory.getInstance().createViewer(FileDocumentManager.getInstance().getDocument(file), project, EditorKind.MAIN_EDITOR);
    return new PlainTextEditor(editor, file);
  }

  private static final class PlainTextEditor extends UserDataHolderBase implements TextEditor {
    private final Editor editor;
    private final VirtualFile file;
    // as the host's, the editor's component stands in a panel of the text editor's own
    private final JComponent component = new javax.swing.JPanel(new java.awt.BorderLayout());

    PlainTextEditor(Editor editor, VirtualFile file) {
      this.editor = editor;
      this.file = file;
      component.add(editor.getComponent());
    }

    @Override public Editor getEditor() { return editor; }
    @Override public JComponent getComponent() { return component; }
    @Override public String getName() { return "Text"; }
    /**
     * The stub ignores the state, while the host's text editor restores caret and scrolling from
     * it.
     */
    @Override public void setState(FileEditorState state) {}
    /**
     * Always false in this stub, while the host's text editor reports unsaved changes in the
     * file's document.
     */
    @Override public boolean isModified() { return false; }
    @Override public boolean isValid() { return file.isValid(); }
    @Override public VirtualFile getFile() { return file; }
    @Override public void dispose() { EditorFactory.getInstance().releaseEditor(editor); }
  }
}
