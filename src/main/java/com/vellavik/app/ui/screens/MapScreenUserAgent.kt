/*
 * Sets osmdroid's process-wide user agent, which is sent with its map tile requests.
 */
package com.vellavik.app.ui.screens

import org.osmdroid.config.Configuration

internal fun setMapUserAgent() {
    Configuration.getInstance().userAgentValue = "VellaVik/1.0"
}
