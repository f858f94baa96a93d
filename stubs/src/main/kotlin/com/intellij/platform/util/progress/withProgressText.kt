// Stand-in for the host's progress text of a step: the step runs with no progress shown.
package com.intellij.platform.util.progress

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.coroutineScope

/**
 * The text is ignored in this stub; the platform shows it as the step's progress text.
 */
suspend fun <T> withProgressText(text: String, action: suspend CoroutineScope.() -> T): T = coroutineScope { action() }
