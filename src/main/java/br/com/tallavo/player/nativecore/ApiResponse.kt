/*
 * Bundles a response code, a JSON body and an etag that defaults to empty.
 */
package br.com.tallavo.player.nativecore

import org.json.JSONObject

data class ApiResponse(val code: Int, val body: JSONObject, val etag: String = "")
