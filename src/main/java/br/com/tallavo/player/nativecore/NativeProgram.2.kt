package br.com.tallavo.player.nativecore

import org.json.JSONArray
import org.json.JSONObject

fun JSONArray.objects(): List<JSONObject> = (0 until length()).mapNotNull { optJSONObject(it) }

fun JSONArray.strings(): List<String> =
    (0 until length()).map { optString(it) }.filter(String::isNotBlank)

/**
 * Deep copy by reserializing, so edits to the copy never reach the source.
 */
fun cloneJson(value: JSONObject): JSONObject = JSONObject(value.toString())
