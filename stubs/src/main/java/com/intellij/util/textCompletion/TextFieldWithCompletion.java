// Stand-in for the host's one-line text field with completion: a text field with a placeholder and a preferred width.
package com.intellij.util.textCompletion;

import com.intellij.openapi.project.Project;
import com.intellij.ui.EditorTextField;
import java.awt.Dimension;

public class TextFieldWithCompletion extends EditorTextField {
  private final TextCompletionProvider provider;
  private String placeholder;
  private boolean showPlaceholderWhenFocused;
  private int preferredWidth = -1;

  public TextFieldWithCompletion(Project project, TextCompletionProvider provider, String value, boolean oneLineMode,
                                 boolean forceAutoPopup, boolean showHint) {
    // This stub ignores the project, one-line mode, auto popup and hint flags, which the host's
    // field uses to set up completion.
    super(value);
    this.provider = provider;
  }

  public TextCompletionProvider getProvider() { return provider; }
  public String getPlaceholder() { return placeholder; }
  public void setPlaceholder(String placeholder) { this.placeholder = placeholder; }
  public void setShowPlaceholderWhenFocused(boolean value) { showPlaceholderWhenFocused = value; }
  public int getPreferredWidth() { return preferredWidth; }
  public void setPreferredWidth(int width) { preferredWidth = width; }

  @Override public Dimension getPreferredSize() {
    Dimension size = super.getPreferredSize();
    return preferredWidth < 0 ? size : new Dimension(preferredWidth, size.height);
  }
}
