// Stand-in for the host's lesson helper that finds a registered action.
package training.util

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

fun getActionById(actionId: String): AnAction = ActionManager.getInstance().getAction(actionId) ?: error("No action with id $actionId")
