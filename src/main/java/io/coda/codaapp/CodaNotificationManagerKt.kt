package io.coda.codaapp

internal val CodaNotificationManagerTag = CodaNotificationManager::class.java.simpleName

internal const val DEVAPPNAME = "dev"

internal const val STAGINGAPPNAME = "staging"

internal const val HEADAPPNAME = "head"

internal const val PromptTimePrefKey = "PromptTimePrefKey"

/**
 * 2 days = 2 × 24 × 3,600,000 ms = 172,800,000 ms, which is under Int's limit of about 24.8 days.
 */
internal const val GapBetweenPromptsMillis: Int = 172800000 // 2 days

/**
 * Upper bound on how many times the notification prompt is shown.
 */
internal const val MaxPromptCount = 3

internal const val LoginPrefKey = "LoginPrefKey"
