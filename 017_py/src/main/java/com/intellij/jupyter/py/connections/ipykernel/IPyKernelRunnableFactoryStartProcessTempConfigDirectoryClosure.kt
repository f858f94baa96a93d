package com.intellij.jupyter.py.connections.ipykernel

import com.intellij.jupyter.core.jupyter.connections.session.KernelStartupOptions
import kotlinx.coroutines.CoroutineScope
import java.nio.file.Files
import java.nio.file.Path

/**
 * Creates a temporary directory for the kernel configuration, named after the kernel id.
 */
internal class IPyKernelRunnableFactoryStartProcessTempConfigDirectoryClosure(
  private val startupOptions: KernelStartupOptions,
) : suspend (CoroutineScope) -> Path {
  override suspend fun invoke(scope: CoroutineScope): Path {
    // The kernel id is only a name prefix: Files.createTempDirectory appends random characters, so
    // repeated starts with the same id get distinct directories.
    return Files.createTempDirectory("kernel-${startupOptions.kernelId}")
  }
}
