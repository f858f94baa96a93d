/*
 * Stores each editor's `NotebookExecutionInfo` under a user-data key and exposes it as a nullable
 * `executionInfo` editor property.
 */
@file:JvmName("NotebookExecutionInfoKt")

package com.intellij.jupyter.core.editor

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.util.Key

internal val NOTEBOOK_EXECUTION_INFO_KEY: Key<NotebookExecutionInfo> = Key.create("NotebookExecutionInfo")

val Editor.executionInfo: NotebookExecutionInfo?
  get() = getUserData(NOTEBOOK_EXECUTION_INFO_KEY)
