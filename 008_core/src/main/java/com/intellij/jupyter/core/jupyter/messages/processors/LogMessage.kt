/*
 * Holds one log text together with a high-severity flag.
 */
package com.intellij.jupyter.core.jupyter.messages.processors

data class LogMessage(val highSeverity: Boolean, val message: String)
