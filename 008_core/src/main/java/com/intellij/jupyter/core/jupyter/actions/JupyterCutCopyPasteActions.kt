/*
 * Fetches the registered action whose id equals the simple name of the given class.
 */
package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnAction

internal fun getAction(cls: Class<out Any>): AnAction {
  return ActionManager.getInstance().getAction(cls.simpleName)
}
