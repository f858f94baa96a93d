// Stand-in for the host's completion variant found by a contributor: the lookup element it offers.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;

public class CompletionResult {
  private final LookupElement lookupElement;

  public CompletionResult(LookupElement lookupElement) { this.lookupElement = lookupElement; }

  public LookupElement getLookupElement() { return lookupElement; }
}
