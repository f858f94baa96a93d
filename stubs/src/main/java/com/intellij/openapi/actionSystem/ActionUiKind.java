// Stand-in for the host's kind of UI an action is shown in.
package com.intellij.openapi.actionSystem;

public interface ActionUiKind {
  ActionUiKind NONE = new ActionUiKind() {};
  ActionUiKind TOOLBAR = new ActionUiKind() {};
  ActionUiKind POPUP = new ActionUiKind() {};
}
