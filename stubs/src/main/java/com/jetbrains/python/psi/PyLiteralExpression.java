// Stand-in for the Python plug-in's literal expression element.
package com.jetbrains.python.psi;

public interface PyLiteralExpression extends PyExpression {
}
