// Stand-in for the Python plug-in's icons: blank placeholders.
package com.jetbrains.python.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public final class PythonIcons {
  public static final class Python {
    public static final Icon Virtualenv = EmptyIcon.create(16);
    public static final Icon Anaconda = EmptyIcon.create(16);
  }
}
