/*
 * Tests posting and deleting shared notifications in the entity store. Each notification is made
 * in a shared change from a new payload. The tests check its timestamp, its generated payload
 * class, and that deleting either side removes the other.
 */
package fleet.common.notifications

import com.jetbrains.rhizomedb.change
import com.jetbrains.rhizomedb.store
import fleet.kernel.shared
import java.time.Instant
import kotlin.test.*

class SharedNotificationsTest {
  private fun post() =
    change { shared { sharedNotification(new(SharedNotificationPayload::class)) } } as SharedNotificationEntity

  @Test
  fun `posts a notification with its payload`() {
    // This is read before posting, so a time in epoch seconds must fall between the two reads.
    val before = Instant.now().epochSecond
    val notification = post()
    assertTrue(notification.time in before..Instant.now().epochSecond)
    assertIs<SharedNotificationPayloadGeneratedImpl>(notification.payload)
    assertNull(notification.payload.detailsForTestFailure())
  }

  @Test
  fun `deletes a notification and its payload together`() {
    val first = post()
    val second = post()
    val firstPayload = first.payload
    change { delete(first) }
    assertFalse(firstPayload in store)
    // Here only the second's payload is deleted, so its notification must go with it and neither
    // may be left.
    change { delete(second.payload) }
    assertEquals(emptyList(), SharedNotificationEntity.all().filter { it == first || it == second })
  }
}
