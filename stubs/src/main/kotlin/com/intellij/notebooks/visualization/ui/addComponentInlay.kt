// Stand-in for the host's helper that shows a Swing component in a block inlay of the editor.
package com.intellij.notebooks.visualization.ui

import com.intellij.openapi.editor.Inlay
import com.intellij.openapi.editor.impl.EditorImpl
import javax.swing.JComponent

/**
 * Always throws and adds no inlay, unlike the host's helper, which shows the component in a block
 * inlay.
 */
fun addComponentInlay(editor: EditorImpl,
                      component: JComponent,
                      showAbove: Boolean,
                      showWhenFolded: Boolean,
                      fullWidth: Boolean,
                      priority: Int,
                      offset: Int): Inlay<*> =
  throw UnsupportedOperationException("stand-in host: no inlay model")

fun com.intellij.openapi.editor.ex.EditorEx.addComponentInlay(component: JComponent,
                                                              relatesToPrecedingText: Boolean,
                                                              showAbove: Boolean,
                                                              priority: Int,
                                                              offset: Int): Inlay<*> =
  throw UnsupportedOperationException("stand-in host: no inlay model")
