// Stand-in for the host's folding of unchanged lines in diff viewers; it can be switched off.
package com.intellij.diff.tools.util;

import java.util.List;

public class FoldingModelSupport {
  private boolean enabled = true;

  public boolean isEnabled() { return enabled; }
  public void setEnabled(boolean enabled) { this.enabled = enabled; }

  /** The unchanged ranges to fold, computed from the changes; nothing is folded while disabled. */
  public Data createState(List<?> fragments, Settings settings) { return new Data(enabled ? fragments : List.of(), settings); }

  public record Settings(int range, boolean defaultExpanded) { }

  public record Data(List<?> fragments, Settings settings) { }
}
