/*
 * Mutable holder for replies waiting to reach the page; actor callbacks fill each slot, and
 * ProcessedActionResultsFromActor clears all three.
 */
package io.coda.codaapp.WebWrapper

class OutstandingResults(
    var notificationPromptResult: WebJavascriptAction.ShouldPromptForNotificationsResult?,
    var notificationStateResult: WebJavascriptAction.GetNotificationEnableDisableStatusResult?,
    var startLogoutResult: WebJavascriptAction.StartLogoutResult?
)
