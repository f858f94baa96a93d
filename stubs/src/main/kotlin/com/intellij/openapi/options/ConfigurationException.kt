// Stand-in for the host's configuration error: a settings page cannot apply what the user entered.
package com.intellij.openapi.options

open class ConfigurationException(message: String?, val title: String? = null) : Exception(message)
