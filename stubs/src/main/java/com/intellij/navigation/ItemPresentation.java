// Stand-in for the host's item presentation: the text, location and icon an item is shown with.
package com.intellij.navigation;

import javax.swing.Icon;

public interface ItemPresentation {
  String getPresentableText();
  default String getLocationString() { return null; }
  Icon getIcon(boolean unused);
}
