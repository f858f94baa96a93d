/*
 * Defines the message bus topic that carries JupyterSettingsChangeListener notifications when
 * settings change.
 */
@file:JvmName("JupyterSettingsKt")

package com.intellij.jupyter.core.editor.settings

import com.intellij.util.messages.Topic

val JUPYTER_SETTINGS_TOPIC: Topic<JupyterSettingsChangeListener> = Topic.create(
  "Jupyter.Settings",
  JupyterSettingsChangeListener::class.java
)
