// Stand-in for the host's lesson framework: the lessons plugin.xml registers (training.ift.lesson), and a
// lesson recorded for a project (prepared, then its steps built); the stand-in host runs no lesson.
package training.learn

import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.openapi.project.Project
import training.dsl.LessonContext
import training.learn.course.KLesson

object LessonManager {
  val EP_NAME: ExtensionPointName<KLesson> = ExtensionPointName.create("training.ift.lesson")

  val lessons: List<KLesson> get() = EP_NAME.extensionList

  fun record(lesson: KLesson, project: Project): LessonContext {
    lesson.prepare(project)
    return LessonContext().apply(lesson.lessonContent)
  }
}
