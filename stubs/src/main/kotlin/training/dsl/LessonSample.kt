// Stand-in for the host's lesson sample: the text a lesson puts in the editor and where its caret goes ("<caret>" marks it).
package training.dsl

class LessonSample(val text: String, val startOffset: Int)

fun parseLessonSample(text: String): LessonSample {
  val caret = text.indexOf("<caret>")
  return if (caret < 0) LessonSample(text, 0) else LessonSample(text.replaceFirst("<caret>", ""), caret)
}
