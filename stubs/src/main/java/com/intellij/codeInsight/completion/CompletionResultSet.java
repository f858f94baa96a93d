// Stand-in for the host's collector of completion variants; the stand-in host shows no completion popup.
package com.intellij.codeInsight.completion;

public abstract class CompletionResultSet {
  public abstract void addElement(com.intellij.codeInsight.lookup.LookupElement element);
  public abstract CompletionResultSet withPrefixMatcher(String prefix);
  /** The variants of the contributors after the current one; the stand-in host runs contributors one by one, so none remain. */
  public java.util.Set<CompletionResult> runRemainingContributors(CompletionParameters parameters, boolean passResult) { return new java.util.LinkedHashSet<>(); }
  public void addAllElements(Iterable<? extends com.intellij.codeInsight.lookup.LookupElement> elements) { for (com.intellij.codeInsight.lookup.LookupElement e : elements) addElement(e); }
}
