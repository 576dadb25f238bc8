package fleet.common.oauth

import java.time.Instant
import java.util.Date
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.Transient

/**
 * A deserialized OAuthToken
 * @param expiresIn in seconds
 * @param scope may be absent, defaults to an empty string
 */
@Serializable
data class OAuthToken(
    // Expires in is in seconds
    @SerialName("expires_in")
    val expiresIn: Int,
    @SerialName("scope")
    val scope: String = "",
    @SerialName("access_token")
    val accessToken: String,
    @SerialName("refresh_token")
    val refreshToken: String? = null,
    @Transient
    val issuedAt: Date = Date(),
    @SerialName("id_token")
    val idToken: String? = null
) {
    /**
     * Computed once at construction and not serialized; issuedAt defaults to construction time, so
     * expiresIn 3600 gives an expiry one hour after decoding.
     */
    @Transient
    val expiresAt: Instant = issuedAt.toInstant().plusSeconds(expiresIn.toLong())

    /**
     * Decodes idToken again on each call; the result is not cached.
     */
    fun getIdTokenDeserialized(): OauthIdToken? = deserializeOauthIdToken(idToken)
}
