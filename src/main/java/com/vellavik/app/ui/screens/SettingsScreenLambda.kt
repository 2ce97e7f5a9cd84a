package com.vellavik.app.ui.screens

import androidx.compose.runtime.Composer
import androidx.compose.ui.Modifier

@Suppress("ktlint:standard:class-naming", "FunctionNaming")
private class SettingsScreenLambda(
    private val settings: com.vellavik.app.data.AppSettings,
    private val state: com.vellavik.app.data.SubscriptionState,
    private val text: String,
    private val info: com.vellavik.app.network.ReleaseInfo,
    private val action4: (com.vellavik.app.data.model.Genre) -> Unit,
    private val action5: (Boolean) -> Unit,
    private val action6: (Int) -> Unit,
    private val action7: () -> Unit,
    private val action8: () -> Unit,
    private val action9: () -> Unit,
    private val action10: (String) -> Unit,
    private val action11: () -> Unit,
    private val modifier: Modifier,
    private val bits: Int,
    private val bits1: Int,
    private val bits2: Int,
) : Function2<Composer, Int, Unit> {
    override fun invoke(
        belowLine: Composer,
        scope: Int,
    ) {
        // Forwards every captured value, then the Composer and Int received here, in exactly this
        // order. The order must match SettingsScreenContent's parameter list or values land in the
        // wrong slots.
        SettingsScreenContent(
            settings,
            state,
            text,
            info,
            action4,
            action5,
            action6,
            action7,
            action8,
            action9,
            action10,
            action11,
            modifier,
            bits,
            bits1,
            bits2,
            belowLine,
            scope,
        )
    }
}
