// Stand-in for the host's account of how a lesson ended.
package training.util

class LessonEndInfo(val lessonPassed: Boolean)
