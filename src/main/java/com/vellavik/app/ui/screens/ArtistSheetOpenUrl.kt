package com.vellavik.app.ui.screens

import android.content.Intent
import android.net.Uri

internal class ArtistSheetOpenUrl (
    private val context: android.content.Context
) : (kotlin.String) -> kotlin.Unit {
  override fun invoke(url: kotlin.String) {
    // startActivity throws ActivityNotFoundException when no app can open the URL.
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
  }
}
