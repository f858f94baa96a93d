// Stand-in for the host's completion item wrapper that carries a priority.
package com.intellij.codeInsight.completion;

import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;

public final class PrioritizedLookupElement<T extends LookupElement> extends LookupElement {
  private final T delegate;
  private final double priority;

  private PrioritizedLookupElement(T delegate, double priority) {
    this.delegate = delegate;
    this.priority = priority;
  }

  /**
   * This stub wraps the element as given; the platform first unwraps an element that is already
   * prioritized.
   */
  public static LookupElement withPriority(LookupElement element, double priority) {
    return new PrioritizedLookupElement<>(element, priority);
  }

  public T getDelegate() { return delegate; }
  public double getPriority() { return priority; }
  @Override public String getLookupString() { return delegate.getLookupString(); }
  @Override public void renderElement(LookupElementPresentation presentation) { delegate.renderElement(presentation); }
}
