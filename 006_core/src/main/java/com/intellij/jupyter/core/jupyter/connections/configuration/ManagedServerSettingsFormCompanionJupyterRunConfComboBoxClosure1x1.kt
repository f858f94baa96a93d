/*
 * Listens for run configurations being added, removed or changed, and on each such event rebuilds
 * the combo box items for the module and stores them in a weakly held property. All four callbacks
 * go to one handler and ignore which configuration changed. Once the property is gone, the next
 * event disconnects the message bus connection instead of updating anything.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.execution.RunManagerListener
import com.intellij.execution.RunnerAndConfigurationSettings
import com.intellij.openapi.module.Module
import com.intellij.openapi.observable.properties.ObservableMutableProperty
import com.intellij.util.messages.MessageBusConnection
import java.lang.ref.WeakReference

class ManagedServerSettingsFormCompanionJupyterRunConfComboBoxClosure1x1<ComboBoxItem> internal constructor(
  private val runConfigurationsPropertyRef: WeakReference<ObservableMutableProperty<List<ComboBoxItem>>>,
  private val connection: MessageBusConnection,
  private val thisRunConfComboBox: ManagedServerSettingsForm.RunConfigurationsPanelExtension<ComboBoxItem>,
  private val module: Module,
) : RunManagerListener {
  override fun runConfigurationAdded(settings: RunnerAndConfigurationSettings) {
    handle()
  }

  override fun runConfigurationRemoved(settings: RunnerAndConfigurationSettings) {
    handle()
  }

  override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings, existingId: String?) {
    handle()
  }

  override fun runConfigurationChanged(settings: RunnerAndConfigurationSettings) {
    handle()
  }

  // disconnect once the property has been garbage-collected
  private fun handle() {
    // The full item list is recomputed on every event rather than patched, which is why the
    // settings argument is never needed.
    runConfigurationsPropertyRef.get()
      ?.set(thisRunConfComboBox.makeComboBoxItems(module))
    ?: run {
      connection.disconnect()
    }
  }
}
