package app.travel

/**
 * Whether the active travel is paused; the no-stream timer only ends a travel in [Normal].
 */
internal enum class PausePhase {
    Normal,
    Paused,
}
