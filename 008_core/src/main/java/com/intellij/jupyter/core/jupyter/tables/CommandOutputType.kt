/*
 * Lists the two kinds of command output: stream and display.
 */
package com.intellij.jupyter.core.jupyter.tables

import com.intellij.openapi.util.IntellijInternalApi

@IntellijInternalApi
enum class CommandOutputType { STREAM, DISPLAY }
