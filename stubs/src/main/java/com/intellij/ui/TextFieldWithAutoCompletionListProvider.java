// Stand-in for the host's completion source of a text field from a list of items; the stand-in host shows no completion popup.
package com.intellij.ui;

import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.util.textCompletion.TextCompletionProvider;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public abstract class TextFieldWithAutoCompletionListProvider<T> implements TextCompletionProvider {
  private final List<T> items = new ArrayList<>();

  protected TextFieldWithAutoCompletionListProvider(Collection<T> variants) { if (variants != null) items.addAll(variants); }

  public void setItems(Collection<T> variants) {
    items.clear();
    if (variants != null) items.addAll(variants);
  }

  public List<T> getItems() { return items; }

  public abstract String getLookupString(T item);

  public void fillCompletionVariants(CompletionParameters parameters, String prefix, CompletionResultSet result) {
    // This stub throws, whereas the real provider adds a lookup element for each matching item.
    throw new UnsupportedOperationException("stand-in host: no completion popup");
  }
}
