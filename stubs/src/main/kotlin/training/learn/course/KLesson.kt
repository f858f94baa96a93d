// Stand-in for the host's lesson written in the lesson DSL: its id, name, sample file and content.
package training.learn.course

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project
import training.dsl.LessonContext
import training.util.LessonEndInfo

abstract class KLesson(val id: String, val name: String) {
  open val sampleFilePath: String? = null
  abstract val lessonContent: LessonContext.() -> Unit

  open fun prepare(project: Project) {}
  open fun beforeCaretApplied(editor: Editor) {}
  open fun onLessonEnd(project: Project, lessonEndInfo: LessonEndInfo) {}
}
