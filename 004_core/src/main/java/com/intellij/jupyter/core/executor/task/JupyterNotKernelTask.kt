package com.intellij.jupyter.core.executor.task

/**
 * marker interface for tasks that do not require execution in kernel
 */
interface JupyterNotKernelTask
