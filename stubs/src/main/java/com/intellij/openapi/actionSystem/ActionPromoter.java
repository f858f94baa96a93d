// Stand-in for the host's chooser among actions bound to the same shortcut.
package com.intellij.openapi.actionSystem;

import java.util.List;

public interface ActionPromoter {
  default List<AnAction> promote(List<? extends AnAction> actions, DataContext context) { return null; }
  default List<AnAction> suppress(List<? extends AnAction> actions, DataContext context) { return null; }
}
