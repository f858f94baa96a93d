// Stand-in for the host image plug-in's helper that runs a task in the background, off the UI thread.
package org.intellij.images.scientific.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val backgroundScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

fun launchBackground(block: suspend CoroutineScope.() -> Unit): Job = backgroundScope.launch(block = block)
