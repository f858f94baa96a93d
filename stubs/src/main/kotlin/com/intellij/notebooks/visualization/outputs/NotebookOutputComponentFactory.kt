// Stand-in for the host's factory of notebook output components: creates and reuses the component
// that shows one output data key.
package com.intellij.notebooks.visualization.outputs

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.impl.EditorImpl
import java.awt.Graphics
import java.awt.Rectangle
import javax.swing.JComponent

interface NotebookOutputComponentFactory<C : JComponent, K : NotebookOutputDataKey> {
  enum class Match { NONE, COMPATIBLE, SAME }

  enum class WidthStretching { STRETCH, STRETCH_AND_SQUEEZE, SQUEEZE, NOTHING }

  interface ExecutionCountHolder {
    var executionCount: Int?
  }

  interface GutterPainter {
    fun paintGutter(editor: EditorImpl, g: Graphics, r: Rectangle)
  }

  class CreatedComponent<A : JComponent>(
    val component: A,
    val widthStretching: WidthStretching,
    val cached: Boolean = false,
    val removeOnHide: Boolean = false,
    val collapsedText: () -> String = { "" },
    val executionCountHolder: ExecutionCountHolder? = null,
    val disposable: Disposable? = null,
    val gutterIconRenderer: Any? = null,
  ) {
    init {
      component.putClientProperty(ExecutionCountHolder::class.java, executionCountHolder)
    }
  }

  val componentClass: Class<C>
  val outputDataKeyClass: Class<K>

  fun match(component: C, outputDataKey: K): Match
  fun updateComponent(editor: EditorImpl, component: C, outputDataKey: K)
  fun createComponent(editor: EditorImpl, outputDataKey: K): CreatedComponent<C> =
    throw UnsupportedOperationException("stand-in host: the factory creates its components for a cell output")

  /** Creates the component for [output], whose data key is [outputDataKey]. */
  fun createComponent(editor: EditorImpl, output: com.intellij.notebooks.visualization.ui.EditorCellOutput, outputDataKey: K): CreatedComponent<C> =
    createComponent(editor, outputDataKey)

  companion object {
    /** The factories plugin.xml registers; the one whose key class an output's data key is of makes its component. */
    val EP_NAME: com.intellij.openapi.extensions.ExtensionPointName<NotebookOutputComponentFactory<*, *>> =
      com.intellij.openapi.extensions.ExtensionPointName.create("org.jetbrains.plugins.notebooks.editor.outputs.notebookOutputComponentFactory")

    /** The holder the component was created with, kept on the component itself. */
    fun getExecutionCountHolder(component: JComponent): ExecutionCountHolder? =
      component.getClientProperty(ExecutionCountHolder::class.java) as? ExecutionCountHolder

    val JComponent.executionCountHolder: ExecutionCountHolder?
      @JvmName("executionCountHolderOf") get() = getExecutionCountHolder(this)
  }
}
