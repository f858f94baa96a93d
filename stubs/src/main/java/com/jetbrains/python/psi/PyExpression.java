// Stand-in for the Python plug-in's expression element.
package com.jetbrains.python.psi;

public interface PyExpression extends PyElement {
}
