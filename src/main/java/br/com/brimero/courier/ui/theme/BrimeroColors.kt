/*
 * Defines the app's fixed colour palette as named constants: paper and ink neutrals, an accent
 * family, a dark on-board panel set and semantic status colours. Strong status tones are paired
 * with Soft backgrounds, and BrimeroStatusColors takes its defaults from them.
 */
package br.com.brimero.courier.ui.theme

import androidx.compose.ui.graphics.Color

/** Tokens de cor do app. */
object BrimeroColors {
    val Paper: Color = Color(0xFFF8F4F1)
    val Paper2: Color = Color(0xFFF1ECE8)
    val Paper3: Color = Color(0xFFE8E1DD)
    val Surface: Color = Color(0xFFFEFDFC)
    val Ink: Color = Color(0xFF1D1614)
    val Ink2: Color = Color(0xFF312926)
    val Muted: Color = Color(0xFF615955)
    val Rule: Color = Color(0xFFD9D3CF)
    val Rule2: Color = Color(0xFFC7BFBA)

    val Accent: Color = Color(0xFFFF784D)
    val AccentHover: Color = Color(0xFFEF6A3F)
    val AccentSoft: Color = Color(0xFFFFEAE0)
    /**
     * AccentInk holds the same value as Ink.
     */
    val AccentInk: Color = Color(0xFF1D1614)
    val Accent2: Color = Color(0xFFAA3606)
    /**
     * Focus shares its value with Accent2, so changing one leaves the other as it was.
     */
    val Focus: Color = Color(0xFFAA3606)

    /** Painel a bordo. */
    val Board: Color = Color(0xFF10262D)
    val Board2: Color = Color(0xFF25424A)
    val BoardRule: Color = Color(0xFF23393F)
    /**
     * The menu icon lambda uses this as its tint.
     */
    val OnBoard: Color = Color(0xFFF6F3EF)
    val BoardMuted: Color = Color(0xFFB9CCCC)
    val BoardFaint: Color = Color(0xFF97A8AA)
    val BoardOk: Color = Color(0xFF6ED6A6)

    /** Status semântico. */
    val Success: Color = Color(0xFF08633D)
    val SuccessSoft: Color = Color(0xFFDEF8E7)
    val Warning: Color = Color(0xFF7B4C00)
    val WarningSoft: Color = Color(0xFFFFEECB)
    val Error: Color = Color(0xFFAC281B)
    val ErrorSoft: Color = Color(0xFFFFEAE6)
    val Info: Color = Color(0xFF0D646C)
    val InfoSoft: Color = Color(0xFFE3F4F8)
}
