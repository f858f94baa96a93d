// Stand-in for the host Python plug-in's statement element: one logical line of code (or a part of it between ';').
package com.jetbrains.python.psi.impl

import com.intellij.openapi.util.TextRange
import com.jetbrains.python.psi.PyStatement

class PyStatementImpl(file: PyFileImpl, range: TextRange) : PyElementImpl(file, range), PyStatement
