// Stand-in for the host's coroutine form of a write command: the action runs as a write action on the event thread; the stand-in keeps no command history.
package com.intellij.openapi.command

import com.intellij.openapi.application.writeAction
import com.intellij.openapi.project.Project

@Suppress("UNUSED_PARAMETER")
suspend fun <T> writeCommandAction(project: Project, commandName: String, action: () -> T): T = writeAction(action)
