// Stand-in for the host's lesson being built: its runtime preparations and tasks in order; the stand-in host records them and runs no lesson.
package training.dsl

import javax.swing.Icon

open class LessonContext {
  /** The steps in order: each a [TaskContext] or a runtime preparation. */
  val steps: MutableList<Any> = mutableListOf()
  private val markup = TaskContext()

  fun task(content: TaskContext.() -> Unit) { steps.add(TaskContext().apply(content)) }
  fun prepareRuntimeTask(preparation: TaskRuntimeContext.() -> Unit) { steps.add(preparation) }
  fun text(text: String) = task { text(text) }
  fun waitBeforeContinue(delayMillis: Int) = task { before { Thread.sleep(delayMillis.toLong()) } }
  fun actionTask(actionId: String, getText: TaskContext.(actionId: String) -> String) = task { text(getText(actionId)) }

  fun action(actionId: String): String = markup.action(actionId)
  fun strong(text: String): String = markup.strong(text)
  fun code(text: String): String = markup.code(text)
  fun icon(icon: Icon): String = markup.icon(icon)
}
