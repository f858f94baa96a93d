// Stand-in for the host's value cache; the stand-in tracks no dependencies, so it computes the value on each request.
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

public final class CachedValuesManager {
  private CachedValuesManager() {}

  public static <T> T getCachedValue(PsiElement element, CachedValueProvider<T> provider) { return provider.compute().getValue(); }
}
