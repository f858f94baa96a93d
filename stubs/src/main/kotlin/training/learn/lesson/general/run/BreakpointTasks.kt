// Stand-in for the host's run and debug lesson steps: removing the project's breakpoints and the task that toggles one.
package training.learn.lesson.general.run

import com.intellij.openapi.editor.LogicalPosition
import com.intellij.xdebugger.XDebuggerManager
import training.dsl.LessonContext
import training.dsl.LessonSample
import training.dsl.TaskContext

fun LessonContext.clearBreakpoints() = prepareRuntimeTask {
  val manager = XDebuggerManager.getInstance(project).breakpointManager
  manager.allBreakpoints.forEach { manager.removeBreakpoint(it) }
}

fun LessonContext.toggleBreakpointTask(sample: LessonSample?, logicalPosition: () -> LogicalPosition, checkLine: Boolean = true,
                                       xRange: (() -> IntRange)? = null, textContent: TaskContext.() -> Unit) = task(textContent)
