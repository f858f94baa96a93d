// Stand-in for the host's completion of a text field's text; the stand-in host shows no completion popup.
package com.intellij.util;

import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.textCompletion.TextCompletionProvider;

public abstract class TextFieldCompletionProvider implements TextCompletionProvider {
  /** Adds the variants for the text typed so far to the result. */
  protected abstract void addCompletionVariants(String text, int offset, String prefix, CompletionResultSet result);
}
