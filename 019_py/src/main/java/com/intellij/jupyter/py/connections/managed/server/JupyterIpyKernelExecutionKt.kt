/*
 * Holds a shared constant for the IPython kernel package name, reachable from Java through the
 * class named here.
 */
@file:JvmName("JupyterIpyKernelExecutionKt")

package com.intellij.jupyter.py.connections.managed.server

/**
 * As a const val, Kotlin inlines this string at each use.
 */
const val IPYKERNEL_NAME = "ipykernel"
