/*
 * Holds the localized prefix that starts variables tab names.
 */
@file:JvmName("JupyterVarsToolWindowPanelKt")

package com.intellij.jupyter.core.jupyter.variables.common

import com.intellij.jupyter.core.jupyter.JupyterBundle

var JUPYTER_VARIABLES_TAB_PREFIX: String = JupyterBundle.message("jupyter.variables.prefix")
