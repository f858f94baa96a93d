// Stand-in for the host's kind of language runtime on a run target.
package com.intellij.execution.target;

public abstract class LanguageRuntimeType<C> {
  public abstract String getId();
}
