/*
 * Holds an audio URL with its expiry, digest, size and MIME type.
 */
package br.com.tallavo.player.nativecore

import java.net.URI

class NativeAudioLink(
    val url: URI,
    val expiresAt: Long,
    val sha256: String,
    val fileSize: Long,
    val mimeType: String
) {
    /**
     * Returns a fixed label, so the URL and digest never appear in string output.
     */
    override fun toString(): String = "AuthorizedAudioLink"
}
