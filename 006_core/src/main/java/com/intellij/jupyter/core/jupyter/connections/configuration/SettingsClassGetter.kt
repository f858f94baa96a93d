/*
 * Function object that reads the currently selected connection settings class from an observable
 * property on each call, so callers always see the latest value.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.openapi.observable.properties.ObservableMutableProperty

internal class SettingsClassGetter(private val receiver: ObservableMutableProperty<Class<out JupyterModuleConnectionSettings>>)
  : () -> Class<out JupyterModuleConnectionSettings> {
  override fun invoke(): Class<out JupyterModuleConnectionSettings> = receiver.get()
}
