/*
 * Acts as a bound, mutable property reference to a ManagedServerSettingsForm's port; get and set
 * cast the receiver to that form, and set casts the value to Int?, so a non-Int throws.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import kotlin.jvm.internal.MutablePropertyReference0Impl

internal class ManagedServerSettingsFormCompanionLegacyManagedSettingsPanelClosure2x1(receiver: Any?) :
  MutablePropertyReference0Impl(receiver, ManagedServerSettingsForm::class.java, "port", "getPort()Ljava/lang/Integer;", 0) {
  override fun get(): Any? = (receiver as ManagedServerSettingsForm).port

  override fun set(value: Any?) {
    (receiver as ManagedServerSettingsForm).port = value as Int?
  }
}
