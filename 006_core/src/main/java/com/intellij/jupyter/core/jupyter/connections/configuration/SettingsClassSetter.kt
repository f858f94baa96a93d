/*
 * Function object that writes a chosen connection settings class into an observable property. It
 * pairs with SettingsClassGetter, which reads the same kind of property.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.jupyter.core.jupyter.connections.settings.JupyterModuleConnectionSettings
import com.intellij.openapi.observable.properties.ObservableMutableProperty

internal class SettingsClassSetter(private val receiver: ObservableMutableProperty<Class<out JupyterModuleConnectionSettings>>)
  : (Class<out JupyterModuleConnectionSettings>) -> Unit {
  override fun invoke(settingsClass: Class<out JupyterModuleConnectionSettings>) {
    receiver.set(settingsClass)
  }
}
