// Stand-in for the tables plug-in's coroutine helper: launches work off the UI thread.
package com.intellij.scientific.tables.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = backgroundScope.launch(block = block)
