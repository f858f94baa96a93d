/*
 * Wraps a nullable Sdk; data-class equality compares the held Sdk.
 */
package com.intellij.jupyter.core.jupyter.connections.configuration

import com.intellij.openapi.projectRoots.Sdk

internal data class SdkHolder(val sdk: Sdk?)
