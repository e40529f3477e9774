/*
 * Runs the push bootstrap for the settings screen, returning any failure as a Result.
 */
package com.landavo.app.ui

import com.landavo.app.push.LandaVoMessagingService

internal suspend fun SettingsActivity.runPushBootstrap(): Result<Unit> =
    runCatching {
        LandaVoMessagingService.bootstrapPush(this)
    }
