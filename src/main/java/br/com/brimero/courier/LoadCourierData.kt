/*
 * Thin suspend wrapper that returns the JSON Api.load yields for current.
 */
package br.com.brimero.courier

import org.json.JSONObject

suspend fun loadCourierData(current: String): JSONObject = Api.load(current)
