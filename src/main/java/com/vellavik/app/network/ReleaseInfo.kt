package com.vellavik.app.network

/** The latest published release of the app. */
data class ReleaseInfo(
    val versionCode: Int,
    val versionName: String,
    val notes: String?,
    val url: String,
)
