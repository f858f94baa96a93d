// Stand-in for the host's running lesson task: the project and editor the lesson works in.
package training.dsl

import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import javax.swing.SwingUtilities

open class TaskRuntimeContext(val project: Project, val editor: Editor) {
  /** Puts the sample's text in the editor and the caret at its start offset. */
  fun setSample(sample: LessonSample, setSelection: Boolean) {
    editor.document.setText(sample.text)
    editor.caretModel.moveToOffset(sample.startOffset)
  }

  /**
   * Ignores modalityState; the host runs the runnable under that modality.
   */
  fun taskInvokeLater(modalityState: ModalityState? = null, runnable: () -> Unit) = SwingUtilities.invokeLater(runnable)

  /** Moves the caret to the start of the first occurrence of the text. */
  fun caret(text: String) = caret(editor.document.text.indexOf(text).coerceAtLeast(0))

  fun caret(offset: Int) = editor.caretModel.moveToOffset(offset)
}
