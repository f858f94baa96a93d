// Stand-in for the host's common icons: blank placeholders.
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public interface PlatformIcons {
  Icon FOLDER_ICON = EmptyIcon.create(16);
}
