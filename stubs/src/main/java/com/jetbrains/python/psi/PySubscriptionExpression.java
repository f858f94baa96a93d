// Stand-in for the Python plug-in's subscription element (x[key]).
package com.jetbrains.python.psi;

public interface PySubscriptionExpression extends PyExpression {
}
