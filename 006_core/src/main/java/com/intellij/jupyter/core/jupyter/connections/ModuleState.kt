/*
 * Holds one set of persisted Jupyter connection parameters: server URL, authentication, port,
 * interpreter identity, run configuration, launch arguments and environment variables. Every field
 * is nullable or has a default, so an entry missing from the stored XML leaves that value at its
 * default.
 */
package com.intellij.jupyter.core.jupyter.connections

import com.intellij.util.xmlb.annotations.MapAnnotation
import com.intellij.util.xmlb.annotations.Tag

/**
 * Serialized as a JupyterConnectionParameters XML element; var properties with defaults give the
 * no-argument constructor that XML bean serialization needs.
 */
@Tag("JupyterConnectionParameters")
data class ModuleState(
    var managed: Boolean = false,
    var urlString: String? = null,
    @Deprecated("Kept for backward compatibility. Use authType and authParams")
    var token: String? = null,
    var authType: String? = null,
    @Tag("authParams2")
    var authParams: Map<String, String>? = null,
    var port: Int? = null,
    var sdkHomePath: String? = null,
    var isLocal: Boolean? = false,
    var runConfigurationId: String? = null,
    var sdkName: String? = null,
    var argv: String? = null,
    @MapAnnotation(surroundWithTag = true, keyAttributeName = "name", surroundKeyWithTag = false, surroundValueWithTag = true)
    var environmentVariables: Map<String, String>? = null,
)
