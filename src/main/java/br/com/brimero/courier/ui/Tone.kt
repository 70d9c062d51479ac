/*
 * Lists five semantic colour variants, Neutral through Error, as plain constants.
 */
package br.com.brimero.courier.ui

/** Variante semântica de cor. */
enum class Tone {
    Neutral,
    Info,
    Success,
    Warning,
    Error,
}
