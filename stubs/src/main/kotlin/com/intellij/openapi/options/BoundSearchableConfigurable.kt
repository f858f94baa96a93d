// Stand-in for the host's bound settings page that settings search finds by its id.
package com.intellij.openapi.options

abstract class BoundSearchableConfigurable(displayName: String, helpTopic: String?, private val id: String = helpTopic ?: displayName) :
  BoundConfigurable(displayName, helpTopic) {
  open fun getId(): String = id
}
