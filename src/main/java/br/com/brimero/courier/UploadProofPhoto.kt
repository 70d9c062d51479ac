/*
 * Builds a delivery_proof action from the order id and the photo file encoded by ProofPhoto, then
 * posts it through Api.action.
 */
package br.com.brimero.courier

import java.io.File

import org.json.JSONObject

suspend fun uploadProofPhoto(
    orderId: String,
    file: File,
    latitude: Double,
    longitude: Double,
    current: String,
): JSONObject = Api.action(
    current,
    JSONObject()
        .put("type", "delivery_proof")
        .put("orderId", orderId)
        .put("photo", ProofPhoto.encode(file))
        .apply {
            // JSONObject.put rejects NaN and infinite doubles, so the coordinates are added only
            // when both are finite; otherwise neither key is sent.
            if (latitude.isFinite() && longitude.isFinite()) {
                put("latitude", latitude)
                put("longitude", longitude)
            }
        },
)
