// Stand-in for the host's lesson task being built: its texts, checks, preparations and the UI it waits for; the stand-in host records them and runs no lesson.
package training.dsl

import training.ui.LearningUiHighlightingManager
import javax.swing.Icon

/**
 * Records calls and runs nothing, unlike the host's task: text drops its balloon config, and
 * timerCheck goes into the same list as stateCheck.
 */
open class TaskContext {
  val texts: MutableList<String> = mutableListOf()
  val icons: MutableList<Icon> = mutableListOf()
  val stateChecks: MutableList<TaskRuntimeContext.() -> Boolean> = mutableListOf()
  val preparations: MutableList<TaskRuntimeContext.() -> Unit> = mutableListOf()
  val triggers: MutableList<HighlightTriggerParametersContext> = mutableListOf()
  val typedTexts: MutableList<String> = mutableListOf()
  var rehighlightPreviousUi: Boolean = false
  var restoresByUi: Boolean = false
    private set

  fun text(text: String, balloon: LearningBalloonConfig? = null) { texts.add(text) }
  fun stateCheck(check: TaskRuntimeContext.() -> Boolean) { stateChecks.add(check) }
  fun timerCheck(check: TaskRuntimeContext.() -> Boolean) { stateChecks.add(check) }
  fun before(preparation: TaskRuntimeContext.() -> Unit) { preparations.add(preparation) }
  fun restoreByUi() { restoresByUi = true }
  fun type(text: String) { typedTexts.add(text) }

  fun triggerAndFullHighlight(options: LearningUiHighlightingManager.HighlightingOptions.() -> Unit = {}): HighlightTriggerParametersContext =
    HighlightTriggerParametersContext(LearningUiHighlightingManager.HighlightingOptions().apply(options)).also { triggers.add(it) }

  fun triggerAndBorderHighlight(options: LearningUiHighlightingManager.HighlightingOptions.() -> Unit = {}): HighlightTriggerParametersContext =
    triggerAndFullHighlight { highlightBorder = true; options() }

  fun action(actionId: String): String = "<action>$actionId</action>"
  fun strong(text: String): String = "<strong>$text</strong>"
  fun code(text: String): String = "<code>$text</code>"
  fun icon(icon: Icon): String { icons.add(icon); return "<icon_idx>${icons.size - 1}</icon_idx>" }
}
