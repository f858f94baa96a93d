package com.intellij.jupyter.core.jupyter.editor.outputs.webOutputs

import javax.swing.JComponent

/**
 * Space holder when we can not create webComponent
 */
class EmptyComponent : JComponent()
