/*
 * Checks how PushNotifications.apply turns the string map of a parent's message into a command
 * value. The "id" entry picks the kind, and kinds that carry data read it from further keys.
 * Unknown ids, a kind missing its data key, and an empty map all come back as
 * UnknownPushNotification rather than as an error.
 */
package com.bramerex.models

import org.junit.Assert.assertEquals
import org.junit.Test

class PushNotificationsTest {

    @Test
    fun parentMessageBecomesItsCommand() {
        assertEquals(PushNotifications.RefreshPushNotification, PushNotifications.apply(mapOf("id" to "refresh")))
        // The time arrives as the string "15" and must come out as the Int 15, so this equality
        // also checks the parse.
        assertEquals(PushNotifications.AddTimePushNotification(15), PushNotifications.apply(mapOf("id" to "add_time", "time" to "15")))
        assertEquals(PushNotifications.PausePushNotification(RestingTime.Homework),
            PushNotifications.apply(mapOf("id" to "pause", "restingTime" to "homework")))
        assertEquals(PushNotifications.ResumePushNotification, PushNotifications.apply(mapOf("id" to "resume")))
        assertEquals(PushNotifications.RestrictAccessPushNotification, PushNotifications.apply(mapOf("id" to "restrict_access")))
        assertEquals(PushNotifications.FullAccessPushNotification, PushNotifications.apply(mapOf("id" to "full_access")))
    }

    @Test
    fun unknownOrIncompleteMessageIsUnknown() {
        assertEquals(PushNotifications.UnknownPushNotification, PushNotifications.apply(mapOf("id" to "format_phone")))
        // Both "add_time" and "pause" are known ids, but without "time" or "restingTime" they fall
        // back to Unknown instead of a default value.
        assertEquals(PushNotifications.UnknownPushNotification, PushNotifications.apply(mapOf("id" to "add_time")))
        assertEquals(PushNotifications.UnknownPushNotification, PushNotifications.apply(mapOf("id" to "pause")))
        assertEquals(PushNotifications.UnknownPushNotification, PushNotifications.apply(emptyMap()))
    }
}
