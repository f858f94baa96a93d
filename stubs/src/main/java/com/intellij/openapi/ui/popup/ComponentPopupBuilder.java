// Stand-in for the host's builder of a popup around a component.
package com.intellij.openapi.ui.popup;

public interface ComponentPopupBuilder {
  ComponentPopupBuilder setCancelOnClickOutside(boolean value);
  ComponentPopupBuilder setRequestFocus(boolean value);
  JBPopup createPopup();
}
