package com.vellavik.app.viewmodel

internal const val TAG = "MainViewModel"
/**
 * Five minutes in seconds: 5 * 60 = 300.
 */
internal const val TOKEN_REFRESH_THRESHOLD_S = 5 * 60L
