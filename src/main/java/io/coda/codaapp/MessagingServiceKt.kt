package io.coda.codaapp

/**
 * Summary ids count up from 0.
 */
internal const val StartingDocSummaryId = 0

internal val MessagingServiceTag = MessagingService::class.java.simpleName

/**
 * Starts above summary ids, so the two ranges meet only after 10,000 documents.
 */
internal const val StartingNotificationId = 10000

internal const val NotificationIdCounterKey = "NotificationIdCounter"

internal const val DocSummaryIdCounterKey = "DocSummaryIdCounter"
