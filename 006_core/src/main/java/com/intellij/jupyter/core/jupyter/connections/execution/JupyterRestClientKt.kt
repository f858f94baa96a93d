/*
 * Defines the Jupyter server REST paths under a shared /api prefix; only the contents path is
 * visible outside this file.
 */
package com.intellij.jupyter.core.jupyter.connections.execution

private const val API = "/api"

private const val KERNELS = "$API/kernels"

internal const val CONTENTS = "$API/contents"

private const val KERNELSPECS = "$API/kernelspecs"

private const val SESSIONS = "$API/sessions"
