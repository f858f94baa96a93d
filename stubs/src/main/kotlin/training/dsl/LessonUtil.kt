// Stand-in for the host's lesson text helpers.
package training.dsl

/** The text without its mnemonic marker ("_Split" and "&Split" give "Split"). */
fun dropMnemonic(text: String): String = text.replaceFirst("_", "").replaceFirst("&", "")

/** Lesson helpers; the stand-in host runs no lesson, so restoring and moving popups do nothing. */
object LessonUtil {
  val productName: String get() = com.intellij.openapi.application.ApplicationNamesInfo.getInstance().fullProductName

  // Does nothing here; the host hides the standard tool windows.
  fun hideStandardToolwindows(project: com.intellij.openapi.project.Project) {}
  fun restoreIfModified(sample: LessonSample?) {}
  fun restoreIfModifiedOrMovedIncorrectly(text: String) {}

  fun actionName(actionId: String): String =
    com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId)?.templatePresentation?.text ?: actionId

  fun rawEnter(): String = rawKeyStroke(java.awt.event.KeyEvent.VK_ENTER)
  fun rawKeyStroke(keyCode: Int): String = "<raw_shortcut>${java.awt.event.KeyEvent.getKeyText(keyCode)}</raw_shortcut>"

  /** The popup's location before it was moved, or null when nothing was moved. */
  fun adjustPopupPosition(context: TaskRuntimeContext, popupKey: String): java.awt.Point? = null
}

fun LessonContext.highlightButtonById(actionId: String) = task {
  triggerAndFullHighlight().findComponent(com.intellij.openapi.actionSystem.impl.ActionButton::class.java) {
    it.action == com.intellij.openapi.actionSystem.ActionManager.getInstance().getAction(actionId)
  }
}

fun LessonContext.highlightOldDebugActionsToolbar() {}
fun LessonContext.showInvalidDebugLayoutWarning() {}
fun TaskContext.proceedLink() = text("<a href=\"next\">Next</a>")
fun TaskContext.proposeRestoreForInvalidText(needToType: String) {}
fun TaskContext.waitSmartModeStep() {}

fun TaskContext.showBalloonOnHighlightingComponent(message: String,
                                                   position: com.intellij.openapi.ui.popup.Balloon.Position = com.intellij.openapi.ui.popup.Balloon.Position.below,
                                                   highlightingFinder: ((List<java.awt.Component>) -> java.awt.Component?)? = null) = text(message)
