/*
 * Supplies ExoPlayer renderers through Media3's DefaultRenderersFactory, and puts in a custom
 * video renderer only when recreateForSurface is true, which by default means the manufacturer is
 * NVIDIA. The custom renderer gets the same selector, handler, listener, joining time and fallback
 * setting that the stock path receives. It reports the set-output-surface workaround as needed for
 * every codec name.
 */
package com.melnorel.tv

import android.content.Context
import android.os.Build
import android.os.Handler
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.Renderer
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer
import androidx.media3.exoplayer.video.VideoRendererEventListener

/**
 * On NVIDIA devices, builds a video renderer that makes Media3 apply its
 * set-output-surface workaround for every codec; elsewhere the stock
 * renderers are used.
 */
class LfxLiveRenderersFactory(
    context: Context,
    private val recreateForSurface: Boolean = needsSurfaceReset(Build.MANUFACTURER)
) : DefaultRenderersFactory(context) {
    /**
     * The parent factory calls this while assembling renderers, and whatever is added to out
     * becomes the player's video renderers.
     */
    override fun buildVideoRenderers(
        context: Context,
        extensionRendererMode: Int,
        mediaCodecSelector: MediaCodecSelector,
        enableDecoderFallback: Boolean,
        eventHandler: Handler,
        eventListener: VideoRendererEventListener,
        allowedVideoJoiningTimeMs: Long,
        out: ArrayList<Renderer>
    ) {
        // Without the flag, the stock video renderers are built unchanged.
        if (!recreateForSurface) {
            super.buildVideoRenderers(context, extensionRendererMode, mediaCodecSelector, enableDecoderFallback, eventHandler, eventListener, allowedVideoJoiningTimeMs, out)
            return
        }
        // On the flagged path, this method adds exactly one MediaCodec video renderer to out.
        out.add(object : MediaCodecVideoRenderer(
            MediaCodecVideoRenderer.Builder(context)
                .setCodecAdapterFactory(codecAdapterFactory)
                .setMediaCodecSelector(mediaCodecSelector)
                .setAllowedJoiningTimeMs(allowedVideoJoiningTimeMs)
                .setEnableDecoderFallback(enableDecoderFallback)
                .setEventHandler(eventHandler)
                .setEventListener(eventListener)
                .setMaxDroppedFramesToNotify(MAX_DROPPED_VIDEO_FRAME_COUNT_TO_NOTIFY)
        ) {
            // Returning true for any codec name makes Media3 reinitialise the codec on a surface
            // change instead of switching its output surface in place.
            override fun codecNeedsSetOutputSurfaceWorkaround(name: String): Boolean = true
        })
    }

    companion object {
        /**
         * The comparison ignores case, so "nvidia" matches too, and any other manufacturer string
         * returns false.
         */
        fun needsSurfaceReset(manufacturer: String) = manufacturer.equals("NVIDIA", ignoreCase = true)
    }
}
