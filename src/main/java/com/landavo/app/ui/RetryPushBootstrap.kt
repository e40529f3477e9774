/*
 * Retries push bootstrap from settings, catching any thrown failure in Result.
 */
package com.landavo.app.ui

import com.landavo.app.push.LandaVoMessagingService

internal suspend fun SettingsActivity.retryPushBootstrap(): Result<Unit> =
    runCatching {
        LandaVoMessagingService.bootstrapPush(this)
    }
