// Stand-in for the host's debugger tree node that receives computed children.
package com.intellij.xdebugger.frame;

public interface XCompositeNode {
  void addChildren(XValueChildrenList children, boolean last);

  /**
   * Drops the message here; IntelliJ's node shows it.
   */
  default void setErrorMessage(String errorMessage) {
  }

  default boolean isObsolete() {
    return false;
  }
}
