/*
 * Pairs a raw JSON program entry with playback context strings that default to empty. The
 * properties read raw on each access, so title falls back to id and duration falls back to 0.0
 * when absent.
 */
package br.com.tallavo.player.nativecore

import org.json.JSONObject

data class ProgramItem(
    val raw: JSONObject,
    val playbackPlaylist: String = "",
    val playbackPlaylistId: String = "",
    val occurrenceId: String = "",
    val commandId: String = "",
    val eventKey: String = ""
) {
    val id: String get() = raw.optString("id")
    val type: String get() = raw.optString("type")
    val src: String get() = raw.optString("src")
    val title: String get() = raw.optString("title", id)
    val duration: Double get() = raw.optDouble("duration", 0.0)
}
