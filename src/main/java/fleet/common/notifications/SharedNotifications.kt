/*
 * Creates a SharedNotificationEntity in a SharedChangeScope that holds the given payload and its
 * creation time in whole epoch seconds.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.Entity
import fleet.kernel.SharedChangeScope
import java.time.Instant

fun <E : SharedNotificationPayload> SharedChangeScope.sharedNotification(payload: E): Entity = new(SharedNotificationEntity) {
  it.set(SharedNotificationEntity.TimeAttr, Instant.now().epochSecond)
  it.set(SharedNotificationEntity.PayloadAttr, payload)
}
