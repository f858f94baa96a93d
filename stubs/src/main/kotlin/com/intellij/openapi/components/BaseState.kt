// Stand-in for the host's persistent state object: properties declared through delegates, kept by name, written to and read from XML.
package com.intellij.openapi.components

import org.jdom.Element
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * Keeps property values in one map by name, storing a default on first read.
 */
abstract class BaseState {
  private val values = LinkedHashMap<String, Any?>()

  private class Delegate<T>(private val default: () -> T) : ReadWriteProperty<BaseState, T> {
    @Suppress("UNCHECKED_CAST")
    override fun getValue(thisRef: BaseState, property: KProperty<*>): T =
      if (property.name in thisRef.values) thisRef.values[property.name] as T else default().also { thisRef.values[property.name] = it }
    override fun setValue(thisRef: BaseState, property: KProperty<*>, value: T) { thisRef.values[property.name] = value }
  }

  protected fun string(defaultValue: String? = null): ReadWriteProperty<BaseState, String?> = Delegate { defaultValue }
  protected fun property(defaultValue: Boolean): ReadWriteProperty<BaseState, Boolean> = Delegate { defaultValue }
  protected fun <E : Enum<E>> enum(defaultValue: E): ReadWriteProperty<BaseState, E> = Delegate { defaultValue }
  protected fun <K : Any, V : Any> map(): ReadWriteProperty<BaseState, MutableMap<K, V>> = Delegate { LinkedHashMap<K, V>() }

  /** Writes the string and boolean properties that are set as option elements. */
  open fun writeExternal(element: Element) {
    for ((name, value) in values) {
      // Stored defaults are written too, and enums and maps are skipped; the host's BaseState does
      // neither.
      if (value is String || value is Boolean) element.addContent(Element("option").setAttribute("name", name).setAttribute("value", value.toString()))
    }
  }

  open fun readExternal(element: Element) {
    for (option in element.getChildren("option")) {
      val name = option.getAttributeValue("name") ?: continue
      val value = option.getAttributeValue("value")
      values[name] = if (values[name] is Boolean) value.toBoolean() else value
    }
  }
}
