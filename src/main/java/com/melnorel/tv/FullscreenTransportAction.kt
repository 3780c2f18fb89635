/*
 * The three transport commands that media keys map to in fullscreen.
 */
package com.melnorel.tv

enum class FullscreenTransportAction {
    PLAY,
    PAUSE,
    TOGGLE,
}
