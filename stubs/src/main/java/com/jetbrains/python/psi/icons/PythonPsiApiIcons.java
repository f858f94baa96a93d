// Stand-in for the Python plug-in's PSI icons: blank placeholders.
package com.jetbrains.python.psi.icons;

import com.intellij.util.ui.EmptyIcon;
import javax.swing.Icon;

public final class PythonPsiApiIcons {
  public static final Icon Python = EmptyIcon.create(16);
}
