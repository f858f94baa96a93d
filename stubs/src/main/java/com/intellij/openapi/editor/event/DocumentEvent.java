// Stand-in for the host's change of a document: where, what was removed and what was inserted.
package com.intellij.openapi.editor.event;

import com.intellij.openapi.editor.Document;
import java.util.EventObject;

public class DocumentEvent extends EventObject {
  private final int offset;
  private final CharSequence oldFragment;
  private final CharSequence newFragment;

  public DocumentEvent(Document document, int offset, CharSequence oldFragment, CharSequence newFragment) {
    super(document);
    this.offset = offset;
    this.oldFragment = oldFragment;
    this.newFragment = newFragment;
  }

  public Document getDocument() { return (Document)getSource(); }
  public int getOffset() { return offset; }
  public CharSequence getOldFragment() { return oldFragment; }
  public CharSequence getNewFragment() { return newFragment; }
  public int getOldLength() { return oldFragment.length(); }
  public int getNewLength() { return newFragment.length(); }
  /** Whether the change replaced the whole text. */
  public boolean isWholeTextReplaced() { return offset == 0 && newFragment.length() == getDocument().getTextLength(); }
}
