// Stand-in for the host Python plug-in's install of a package started from an editor, with a balloon at the point; here
// it installs with pip and shows no balloon.
package com.jetbrains.python.packaging.management.ui

import com.intellij.ui.awt.RelativePoint

@Suppress("UNUSED_PARAMETER")
suspend fun PythonPackageManagerUI.launchInstallPackageWithBalloonBackground(packageName: String, point: RelativePoint) {
  installPackagesBackground(listOf(packageName))
}
