/*
 * Formats timestamps for pt-BR display and shortens ride ids; unparseable input comes back
 * unchanged instead of throwing.
 */
package br.com.brimero.courier.ui

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone

private val br: Locale = Locale.forLanguageTag("pt-BR")

/** Lê só data e hora; com "Z" no fim, interpreta em UTC. Devolve null se não der. */
private fun parseIso(iso: String): Date? {
    return runCatching {
        // Com segundos: "...:ss" (19ch); sem segundos: "...HH:mm" (16ch).
        val pattern = if (iso.length >= 19) "yyyy-MM-dd'T'HH:mm:ss" else "yyyy-MM-dd'T'HH:mm"
        val fmt = SimpleDateFormat(pattern, Locale.US).apply { isLenient = false }
        // A trailing Z reads the time as UTC; anything else uses the device zone.
        if (iso.endsWith("Z")) fmt.timeZone = TimeZone.getTimeZone("UTC")
        // Extra characters such as fractional seconds are cut off before parsing.
        fmt.parse(iso.take(if (iso.length >= 19) 19 else 16))
    }.getOrNull()
}

fun shortTime(iso: String): String {
    val date = parseIso(iso) ?: return iso
    val now = Calendar.getInstance()
    val then = Calendar.getInstance().apply { time = date }
    // Same day means equal year and day of year; other days get a day/month prefix.
    val sameDay = now.get(Calendar.YEAR) == then.get(Calendar.YEAR) &&
        now.get(Calendar.DAY_OF_YEAR) == then.get(Calendar.DAY_OF_YEAR)
    val fmt = if (sameDay) SimpleDateFormat("HH:mm", br)
              else SimpleDateFormat("dd/MM, HH:mm", br)
    return fmt.format(date)
}

/** "#A3F219" ou "#D002" para demo. */
fun shortRideId(id: String): String {
    // "demo-x-7" becomes "#D7"; other ids keep their first six characters, uppercased.
    val s = if (id.startsWith("demo-")) "D${id.substringAfterLast('-')}" else id.take(6)
    return "#${s.uppercase()}"
}
