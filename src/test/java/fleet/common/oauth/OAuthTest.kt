/*
 * Tests how OAuth token responses, id token claims and error responses are decoded from JSON. The
 * token checks fix which fields are required and the defaults of the optional ones. They also
 * check that the expiry is the issue time plus expires_in seconds. The id token check builds a
 * three-part token by hand.
 */
package fleet.common.oauth

import java.util.Base64
import kotlin.test.*
import kotlinx.serialization.SerializationException
import kotlinx.serialization.json.Json

class OAuthTest {
  @Test
  fun `decodes a token response`() {
    val full = Json.decodeFromString<OAuthToken>(
      """{"access_token":"at","expires_in":60,"scope":"openid","refresh_token":"rt","id_token":"it"}"""
    )
    // issuedAt is taken from the decoded token because the JSON carries none, so only the other
    // fields are really compared.
    assertEquals(OAuthToken(60, "openid", "at", "rt", full.issuedAt, "it"), full)
    val token = Json.decodeFromString<OAuthToken>("""{"access_token":"at","expires_in":3600}""")
    // When they are absent, scope is expected to be an empty string and the refresh and id tokens
    // null.
    assertEquals(listOf("", null, null), listOf(token.scope, token.refreshToken, token.idToken))
    // With expires_in 3600, expiresAt must be issuedAt plus 3600 seconds.
    assertEquals(token.issuedAt.toInstant().plusSeconds(3600), token.expiresAt)
    // Both access_token and expires_in are required, so leaving out either one must fail.
    assertFailsWith<SerializationException> { Json.decodeFromString<OAuthToken>("""{"expires_in":3600}""") }
    assertFailsWith<SerializationException> { Json.decodeFromString<OAuthToken>("""{"access_token":"at"}""") }
  }

  @Test
  fun `reads the claims of the id token`() {
    val claims = """{"sub":"user-1","email":"u@example.com","iss":"issuer"}"""
    // Only the middle part is decoded, so the header and signature parts need not be valid. The
    // claims are URL-safe Base64 without padding, and the unknown iss claim is ignored.
    val idToken = "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(claims.toByteArray()) + ".signature"
    val token = OAuthToken(expiresIn = 60, accessToken = "at", idToken = idToken)
    assertEquals(OauthIdToken("user-1", "u@example.com"), token.getIdTokenDeserialized())
    // A null id token gives null claims instead of failing.
    assertNull(token.copy(idToken = null).getIdTokenDeserialized())
  }

  @Test
  fun `decodes an error response`() {
    val error = Json.decodeFromString<OAuthError>("""{"error":"invalid_grant","error_description":"expired"}""")
    assertEquals("invalid_grant" to "expired", error.code to error.description)
    // error_description is optional and error is required.
    assertNull(Json.decodeFromString<OAuthError>("""{"error":"invalid_grant"}""").description)
    assertFailsWith<SerializationException> { Json.decodeFromString<OAuthError>("""{"error_description":"x"}""") }
  }
}
