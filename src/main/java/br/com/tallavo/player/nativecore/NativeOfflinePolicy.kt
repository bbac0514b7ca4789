/*
 * Decides whether an item may begin playing while offline: being online or already audible permits
 * it, and otherwise non-music needs the all_audio policy. mayStart always lets music through,
 * while mayStartReserved lets it through only when the item is in an available, non-blank safety
 * playlist, matched by playbackPlaylistId or playlistIds.
 */
package br.com.tallavo.player.nativecore

object NativeOfflinePolicy {
    fun mayStart(policy: String, type: String, online: Boolean, alreadyAudible: Boolean = false): Boolean =
        online || alreadyAudible || type == "music" || policy == "all_audio"

    fun mayStartReserved(
        policy: String,
        item: ProgramItem,
        online: Boolean,
        safetyPlaylistId: String,
        safetyAvailable: Boolean,
        alreadyAudible: Boolean = false
    ): Boolean {
        if (online || alreadyAudible) return true
        if (item.type != "music") return policy == "all_audio"
        // Offline music may only start when it belongs to the available safety playlist.
        val playlistMatch = item.playbackPlaylistId == safetyPlaylistId ||
            item.raw.optJSONArray("playlistIds")?.strings().orEmpty().contains(safetyPlaylistId)
        return safetyAvailable && safetyPlaylistId.isNotBlank() && playlistMatch
    }
}
