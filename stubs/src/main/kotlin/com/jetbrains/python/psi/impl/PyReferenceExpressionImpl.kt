// Stand-in for the host Python plug-in's reference element: a name, or a qualifier, a dot and a name (the name may be
// still missing while it is typed: "a.").
package com.jetbrains.python.psi.impl

import com.intellij.openapi.util.TextRange
import com.jetbrains.python.psi.PyExpression
import com.jetbrains.python.psi.PyReferenceExpression

class PyReferenceExpressionImpl(file: PyFileImpl, range: TextRange, private val qualifier: PyExpression?) :
  PyElementImpl(file, range), PyReferenceExpression {
  override fun getQualifier(): PyExpression? = qualifier
}
