package com.intellij.jupyter.core.premium

import com.intellij.ide.plugins.PluginManagerCore

/**
 * An utility class for checking the availability of Jupyter features depending on the IDE licence.
 */
object JupyterLicence {

	/**
	 * Returns true if the Ultimate IDE plugin is not disabled.
	 */
	fun isPaidVersion(): Boolean = !isUnpaidVersion()

	/**
	 * Returns true if the Ultimate IDE plugin is disabled.
	 */
	fun isUnpaidVersion(): Boolean = PluginManagerCore.isDisabled(PluginManagerCore.ULTIMATE_PLUGIN_ID)
}
