/*
 * Holds the shared logger and message template used to report execution-time conversion failures.
 */
@file:JvmName("ExecutionTimeMetadataKt")

package com.intellij.jupyter.core.jupyter.nbformat.metadata

import com.intellij.openapi.diagnostic.Logger

internal val LOG: Logger = Logger.getInstance(ExecutionTimeMetadata::class.java)
internal const val ERROR_PARSE_MSG = "Error while parsing local date from metadata {0}. {1}"
