/*
 * Opens a URL string by starting an ACTION_VIEW intent for the parsed Uri from the given context.
 */
package com.vellavik.app.ui.screens

import android.content.Context
import android.content.Intent
import android.net.Uri

internal class ArtistSheetOpenUrl (
    private val context: Context
) : (String) -> Unit {
  override fun invoke(url: String) {
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }
}
