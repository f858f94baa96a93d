// Stand-in for the Python plug-in's statement element.
package com.jetbrains.python.psi;

public interface PyStatement extends PyElement {
}
