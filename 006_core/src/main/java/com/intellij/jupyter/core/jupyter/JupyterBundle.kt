/*
 * Names the message bundle resource that holds the localized texts.
 */
package com.intellij.jupyter.core.jupyter

import org.jetbrains.annotations.NonNls

@NonNls
private const val BUNDLE = "messages.JupyterBundle"
