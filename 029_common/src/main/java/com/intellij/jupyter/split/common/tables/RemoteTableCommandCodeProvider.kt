package com.intellij.jupyter.split.common.tables

import kotlinx.serialization.Serializable

/**
 * Names a table command code provider so it can be rebuilt on the other side: the provider's
 * class simple name and the debugger id it was made for.
 */
@Serializable
data class RemoteTableCommandCodeProvider(val className: String, val pydevdId: String)
