package org.jetbrains.plugins.notebooks.psi.jupyter.psi.impl

import com.intellij.extapi.psi.ASTWrapperPsiElement
import com.intellij.lang.ASTNode
import org.jetbrains.plugins.notebooks.psi.jupyter.psi.JupyterPsiCell

/**
 * A Jupyter cell over its syntax tree node.
 */
open class JupyterPsiCellImpl(node: ASTNode) : ASTWrapperPsiElement(node), JupyterPsiCell
