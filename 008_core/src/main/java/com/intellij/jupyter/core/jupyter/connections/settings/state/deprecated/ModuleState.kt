/*
 * Describes the old XML form of one Jupyter connection's parameters, tagged
 * JupyterConnectionParameters, which is read so old configs can be moved to the new format. Every
 * field is nullable or defaulted, so entries missing from old XML still load.
 */
package com.intellij.jupyter.core.jupyter.connections.settings.state.deprecated

import com.intellij.util.xmlb.annotations.MapAnnotation
import com.intellij.util.xmlb.annotations.Tag
import org.jetbrains.annotations.ApiStatus

/**
 * The authParams map is stored under the tag authParams2. Each environment variable is wrapped in
 * its own tag, with the key as a name attribute and the value in a nested tag.
 */
@Deprecated(message = "Used for migration old configs to new one")
@Tag("JupyterConnectionParameters")
@ApiStatus.ScheduledForRemoval
data class ModuleState(
    var managed: Boolean = false,
    var urlString: String? = null,
    @Deprecated(message = "Kept for backward compatibility. Use authType and authParams")
    var token: String? = null,
    var authType: String? = null,
    @Tag("authParams2")
    var authParams: Map<String, String>? = null,
    var isLocal: Boolean? = false,
    var sdkName: String? = null,
    var argv: String? = null,
    @MapAnnotation(surroundWithTag = true, keyAttributeName = "name", surroundKeyWithTag = false, surroundValueWithTag = true)
    var environmentVariables: Map<String, String>? = null,
)
