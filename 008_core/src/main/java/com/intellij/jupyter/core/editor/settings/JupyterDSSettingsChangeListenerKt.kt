/*
 * The message bus topic on which JupyterDSSettingsChangeListener subscribers receive settings
 * changes.
 */
@file:JvmName("JupyterDSSettingsChangeListenerKt")

package com.intellij.jupyter.core.editor.settings

import com.intellij.util.messages.Topic

val JUPYTER_DS_SETTINGS_TOPIC: Topic<JupyterDSSettingsChangeListener> =
  Topic.create("Jupyter.DS.Settings", JupyterDSSettingsChangeListener::class.java)
