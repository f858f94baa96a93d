package com.intellij.jupyter.core.jupyter.actions

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.PlatformDataKeys
import kotlin.reflect.KClass

/**
 * Launch data for the action registered under the simple name of [actionClass], keeping the
 * event and the component it came from.
 */
internal fun makeActionLaunchData(actionClass: KClass<out AnAction>, e: AnActionEvent): ActionLaunchData =
  ActionLaunchData(actionClass.java.simpleName, e, e.getData(PlatformDataKeys.CONTEXT_COMPONENT))
