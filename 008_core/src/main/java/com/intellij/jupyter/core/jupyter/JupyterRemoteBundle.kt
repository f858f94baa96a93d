package com.intellij.jupyter.core.jupyter

import org.jetbrains.annotations.NonNls

/**
 * Resource path of the message bundle; it must match a properties file on the classpath.
 */
@NonNls private const val BUNDLE: String = "messages.JupyterRemoteBundle"
