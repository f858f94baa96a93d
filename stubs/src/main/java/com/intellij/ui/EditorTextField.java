// Stand-in for the host's one-line editor field: a Swing text field over a document; it has no editor of its own here.
package com.intellij.ui;

import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.impl.DocumentImpl;
import javax.swing.JPanel;
import javax.swing.JTextField;
import java.awt.BorderLayout;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorTextField extends JPanel {
  private final JTextField myField;
  private final Document myDocument;
  private final List<DocumentListener> myListeners = new CopyOnWriteArrayList<>();

  public EditorTextField(String text) {
    super(new BorderLayout());
    myField = new JTextField(text);
    myDocument = new DocumentImpl(text);
    add(myField, BorderLayout.CENTER);
    myField.getDocument().addDocumentListener(new javax.swing.event.DocumentListener() {
      @Override public void insertUpdate(javax.swing.event.DocumentEvent e) { changed(); }
      @Override public void removeUpdate(javax.swing.event.DocumentEvent e) { changed(); }
      @Override public void changedUpdate(javax.swing.event.DocumentEvent e) { changed(); }
    });
  }

  /**
   * Setting the field's text fires a Swing remove and then an insert, so listeners hear two
   * events, the first with the text emptied. A host document sends one.
   */
  private void changed() {
    String old = myDocument.getText();
    String text = myField.getText();
    myDocument.setText(text);
    DocumentEvent event = new DocumentEvent(myDocument, 0, old, text);
    for (DocumentListener listener : myListeners) listener.documentChanged(event);
  }

  public String getText() { return myField.getText(); }
  public void setText(String text) { myField.setText(text); }
  public Document getDocument() { return myDocument; }
  /**
   * This is always null here; the IntelliJ Platform field has an editor once it is shown.
   */
  public Editor getEditor() { return null; }
  /** The field's editor, made when [create] is true; the stand-in field has none. */
  public com.intellij.openapi.editor.ex.EditorEx getEditor(boolean create) { return null; }
  public javax.swing.JComponent getComponent() { return this; }
  /** Whether the font follows the look and feel instead of the editor scheme; the stand-in field keeps its text field's font. */
  public void setFontInheritedFromLAF(boolean inherited) {}
  /** The field is released with [parentDisposable]. */
  public void setDisposedWith(com.intellij.openapi.Disposable parentDisposable) {
    com.intellij.openapi.util.Disposer.register(parentDisposable, () -> myListeners.clear());
  }
  public void addDocumentListener(DocumentListener listener) { myListeners.add(listener); }
  public void removeDocumentListener(DocumentListener listener) { myListeners.remove(listener); }
}
