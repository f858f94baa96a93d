/*
 * Holds optional managed-server settings and converts them to command-line arguments; each
 * non-null field contributes its option in a fixed order, and null fields contribute nothing.
 */
package com.intellij.jupyter.core.jupyter.connections.settings

import org.jetbrains.annotations.TestOnly
import java.util.Locale

/**
 * Settings of a managed Jupyter server, turned into server command-line options by [commandLineParameters].
 */
data class LegacyManagedServerJupyterModuleConnectionSettings(
  val sdkHomePath: String? = null,
  val port: Int? = null,
  val ip: String? = null,
  val allowRoot: Boolean? = null,
  val logLevel: LogLevel? = null,
  val fileContentsManagerDeleteToTrash: Boolean? = null,
  @TestOnly val additionalCommandLineArguments: List<String> = emptyList(),
) : ClassicManagedServerJupyterModuleConnectionSettings {

  enum class LogLevel {
    DEBUG, INFO, WARN, ERROR, CRITICAL
  }

  fun commandLineParameters() = buildList {
    port?.let {
      add("--port")
      add(it.toString())
    }
    logLevel?.let {
      add("--log-level")
      // The enum constant name is passed unchanged, e.g. "WARN".
      add(it.name)
    }
    ip?.let {
      add("--ip=$it")
    }
    allowRoot?.let {
      // False adds nothing, the same as null.
      if (it) {
        add("--allow-root")
      }
    }
    fileContentsManagerDeleteToTrash?.let {
      // The boolean value is passed capitalized, e.g. "True"
      add("--FileContentsManager.delete_to_trash=${it.toString().replaceFirstChar { c -> if (c.isLowerCase()) c.titlecase(Locale.getDefault()) else "$c" }}")
    }

    // Extra arguments always come after the generated options.
    addAll(additionalCommandLineArguments)
  }
}
