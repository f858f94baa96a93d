// Stand-in for the host's Swing component tree helpers.
package com.intellij.ui;

import java.awt.Component;
import java.util.function.Predicate;

public final class ComponentUtil {
  private ComponentUtil() {}

  /** The component itself or its nearest parent that matches. */
  public static Component findParentByCondition(Component c, Predicate<? super Component> condition) {
    for (Component p = c; p != null; p = p.getParent()) {
      if (condition.test(p)) return p;
    }
    return null;
  }

  public static <T> T getParentOfType(Class<? extends T> cls, Component c) {
    for (Component p = c; p != null; p = p.getParent()) {
      if (cls.isInstance(p)) return cls.cast(p);
    }
    return null;
  }
}
