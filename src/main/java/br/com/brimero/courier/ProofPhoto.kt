/*
 * Encodes the proof photo taken by the camera for the delivery_proof action.
 */
package br.com.brimero.courier

import android.util.Base64
import java.io.File

object ProofPhoto {
    fun encode(file: File): String = "data:image/jpeg;base64," + Base64.encodeToString(file.readBytes(), Base64.NO_WRAP)
}
