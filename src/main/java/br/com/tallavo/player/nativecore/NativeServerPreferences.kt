/*
 * Converts a playlist selection between three forms: the catalog JSON, the player config and the
 * request body sent to the platform. selectedNames reads the current selection as names.
 * selectionBody takes a set of names and selectionToggleBody flips one playlist; both turn their
 * input into ids and call selectionBodyForIds, which checks the ids and builds the request from
 * the context. applySelection takes the platform's response and returns an updated config and
 * catalog with the confirmed ids and revision. The catalog's playlistSelectionRevision is sent as
 * expectedRevision and is also the lowest revision applySelection accepts back.
 */
package br.com.tallavo.player.nativecore

import org.json.JSONArray
import org.json.JSONObject

object NativeServerPreferences {
    /**
     * Playlist definitions are the objects under catalog.playlists; a missing array gives an empty
     * list.
     */
    private fun definitions(catalog: JSONObject): List<JSONObject> =
        catalog.optJSONArray("playlists")?.objects().orEmpty()

    fun selectedNames(catalog: JSONObject): Set<String> {
        // Catalogs without either id array keep the selection as names in activePlaylists, which
        // are returned without checking them against the definitions.
        if (!catalog.has("selectedPlaylistIds") && !catalog.has("playlistIds")) {
            return catalog.optJSONArray("activePlaylists")?.strings().orEmpty().toSet()
        }
        // selectedPlaylistIds wins over playlistIds when both exist. The ids are mapped back to
        // names, so an id with no definition is dropped, and the favorites flag adds the Favoritas
        // pseudo-name.
        val ids = (
            catalog.optJSONArray("selectedPlaylistIds")
                ?: catalog.optJSONArray("playlistIds")
            )?.strings().orEmpty().toSet()
        return definitions(catalog)
            .filter { it.optString("id") in ids }
            .map { it.optString("name") }
            .toSet() + if (catalog.optBoolean("favoritesSelected")) {
            setOf("Favoritas")
        } else {
            emptySet()
        }
    }

    fun selectionBody(
        config: JSONObject,
        catalog: JSONObject,
        selectedNames: Set<String>,
        context: JSONObject,
        operatorPin: String = "",
    ): JSONObject {
        val definitions = definitions(catalog)
        // Each name must match exactly one definition because the request is built from ids; if
        // two playlists are both named A, selecting A fails here before the known-name check.
        selectedNames.filterNot { it == "Favoritas" }.forEach { name ->
            require(definitions.count { it.optString("name") == name } == 1) {
                "Atualize a seleção usando o identificador da playlist."
            }
        }
        val knownNames = definitions.map { it.optString("name") }.toSet() + "Favoritas"
        require(knownNames.containsAll(selectedNames)) {
            "Esta playlist não está liberada para a rádio."
        }
        // Favoritas has no definition, so it drops out here and is sent as the separate favorites
        // flag.
        val selectedIds = definitions
            .filter { it.optString("name") in selectedNames }
            .map { it.optString("id") }
            .toSet()
        return selectionBodyForIds(
            config,
            catalog,
            selectedIds,
            selectedNames.contains("Favoritas"),
            context,
            operatorPin,
        )
    }

    fun selectionToggleBody(
        config: JSONObject,
        catalog: JSONObject,
        playlistId: String,
        context: JSONObject,
        operatorPin: String = "",
    ): JSONObject {
        // The current selection is read as ids from the id arrays when present; otherwise the
        // names from activePlaylists are mapped back through the definitions.
        val selected = (
            catalog.optJSONArray("selectedPlaylistIds")
                ?: catalog.optJSONArray("playlistIds")
            )?.strings()?.toMutableSet()
            ?: definitions(catalog)
                .filter { selectedNames(catalog).contains(it.optString("name")) }
                .map { it.optString("id") }
                .toMutableSet()
        var favorites = catalog.optBoolean("favoritesSelected")
        if (playlistId == "Favoritas") {
            favorites = !favorites
        } else {
            // Match by id first, then fall back to a unique name.
            val definition = definitions(catalog)
                .firstOrNull { it.optString("id") == playlistId }
                ?: definitions(catalog)
                    .filter { it.optString("name") == playlistId }
                    .singleOrNull()
                ?: throw IllegalArgumentException("Esta playlist não está liberada para a rádio.")
            val id = definition.optString("id")
            // remove returns false when the id was absent, so this flips membership: with {a, b},
            // toggling b leaves {a} and toggling c gives {a, b, c}.
            if (!selected.remove(id)) selected.add(id)
        }
        return selectionBodyForIds(config, catalog, selected, favorites, context, operatorPin)
    }

    fun selectionBodyForIds(
        config: JSONObject,
        catalog: JSONObject,
        selectedIds: Set<String>,
        favoritesSelected: Boolean,
        context: JSONObject,
        operatorPin: String = "",
    ): JSONObject {
        // Both the playlists and playlistSelection features must be on before anything is sent.
        require(
            NativeUiPolicy.feature(config, "playlists") &&
                NativeUiPolicy.feature(config, "playlistSelection"),
        ) { "A seleção é definida pela administração." }
        // An empty set is rejected even when favorites is selected, so toggling off the last
        // playlist fails.
        require(selectedIds.isNotEmpty()) { "Selecione ao menos uma playlist liberada." }
        // Without player.allowedPlaylistIds, every id known to the catalog is allowed; with it, an
        // id must be both known and listed.
        val allowedIds = config.optJSONObject("player")
            ?.optJSONArray("allowedPlaylistIds")
            ?.strings()
            ?.toSet()
        val knownIds = definitions(catalog).map { it.optString("id") }.toSet()
        require(
            selectedIds.all { id ->
                id.isNotBlank() && id in knownIds && (allowedIds == null || id in allowedIds)
            },
        ) { "Esta playlist não está liberada para a rádio." }
        // The body is the context plus the selection. favoritesSelected is forced to false when
        // the favorites feature is off, expectedRevision defaults to 0, and operatorPin is added
        // only when it is not blank.
        return cloneJson(context)
            .put("playlistIds", JSONArray(selectedIds.toList()))
            .put(
                "favoritesSelected",
                NativeUiPolicy.feature(config, "favorites") && favoritesSelected,
            )
            .put("expectedRevision", catalog.optLong("playlistSelectionRevision", 0))
            .apply { if (operatorPin.isNotBlank()) put("operatorPin", operatorPin) }
    }

    fun applySelection(
        config: JSONObject,
        catalog: JSONObject,
        response: JSONObject,
    ): Pair<JSONObject, JSONObject> {
        // The catalog's radioId is preferred, then config.radio.id; if both are blank, a response
        // for any radio is accepted.
        val currentRadioId = catalog.optString("radioId").ifBlank {
            config.optJSONObject("radio")?.optString("id").orEmpty()
        }
        val responseRadioId = response.optString("radioId")
        require(
            currentRadioId.isBlank() || responseRadioId == currentRadioId,
        ) { "Resposta de seleção de outra rádio." }
        require(
            response.has("playlistIds") && response.has("playlistSelectionRevision"),
        ) { "A plataforma não confirmou a seleção." }
        // Stale responses are refused: with a catalog revision of 5, a response at 4 fails while 5
        // or 6 pass.
        require(
            response.optLong("playlistSelectionRevision") >=
                catalog.optLong("playlistSelectionRevision", 0),
        ) { "A seleção foi atualizada em outro dispositivo. Atualize e tente novamente." }
        val selectedIds = response.getJSONArray("playlistIds").strings().toSet()
        val knownIds = definitions(catalog).map { it.optString("id") }.toSet()
        // Every returned id must already exist in the catalog's definitions.
        require(selectedIds.all(knownIds::contains)) {
            "A seleção recebida exige atualizar a biblioteca."
        }
        // This copies the catalog's top-level keys into a new object, so the caller's catalog is
        // not changed at that level; nested values are shared.
        val updatedCatalog = JSONObject().also { output ->
            catalog.keys().forEach { output.put(it, catalog.get(it)) }
        }.put("selectedPlaylistIds", JSONArray(selectedIds.toList()))
        listOf(
            "radioId",
            "playlistSelectionRevision",
            "playlistSelectionUpdatedAt",
            "favoritesSelected",
            "playlistSchedules",
            "playlistLock",
            "safetyPlaylistId",
            "programmingTimeZone",
            "playlistPinRequired",
        ).forEach {
            if (response.has(it)) updatedCatalog.put(it, response.get(it))
        }
        // activePlaylists is rebuilt from the new ids and favorites flag so that the legacy name
        // list matches them.
        updatedCatalog.put("activePlaylists", JSONArray(selectedNames(updatedCatalog).toList()))

        val updatedConfig = cloneJson(config)
        val player = updatedConfig.optJSONObject("player")
            ?: JSONObject().also { updatedConfig.put("player", it) }
        // The ids and revision are mirrored into the player config, and the player object is
        // created if it is absent.
        player.put("defaultPlaylistIds", JSONArray(selectedIds.toList()))
            .put("playlistSelectionRevision", response.get("playlistSelectionRevision"))
        if (response.has("playlistSchedules")) {
            player.put("playlistSchedules", response.get("playlistSchedules"))
        }
        listOf("playlistLock", "playlistPinRequired").forEach {
            if (response.has(it)) player.put(it, response.get(it))
        }
        return updatedConfig to updatedCatalog
    }

    /**
     * Only favorites and history are kept, tagged with version 2; every other key is dropped.
     */
    fun localState(value: JSONObject): JSONObject = JSONObject().put("version", 2).also { result ->
        listOf("favorites", "history").forEach {
            if (value.has(it)) result.put(it, value.get(it))
        }
    }
}
