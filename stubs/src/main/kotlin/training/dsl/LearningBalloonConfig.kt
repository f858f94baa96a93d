// Stand-in for the host's balloon of a lesson text: where it points, its width and whether the text repeats in the lesson pane.
package training.dsl

import com.intellij.openapi.ui.popup.Balloon

data class LearningBalloonConfig(val side: Balloon.Position, val width: Int, val duplicateMessage: Boolean = true)
