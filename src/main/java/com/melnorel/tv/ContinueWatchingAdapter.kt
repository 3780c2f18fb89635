/*
 * Builds and binds the cards of a horizontal continue-watching rail, one per VodWatchProgress
 * entry. onCreateViewHolder creates each card's five children in a fixed order, and
 * onBindViewHolder reads them back by child index, so the two methods must change together. When a
 * card gains focus, its position is written to the shared selectedIndex and the activity's rail
 * fields, and the status line and action buttons are updated. A click stores the same index and
 * calls showContinueWatchingPlaySelected.
 */
package com.melnorel.tv

import android.content.res.ColorStateList
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import kotlin.jvm.internal.Ref

/**
 * selectedIndex is a mutable holder shared with the caller and showContinueWatchingPlaySelected,
 * so writes here are seen outside the adapter. actionButtons must hold at least three views,
 * because indices 0 and 2 are touched on focus.
 */
internal class ContinueWatchingAdapter(
    private val entries: List<VodWatchProgress>,
    private val activity: NativeTvNavigationActivity,
    private val profiles: Map<String, SavedPlaylist>,
    private val selectedIndex: Ref.IntRef,
    private val status: TextView,
    private val actionButtons: List<TextView>,
    private val back: TextView
) : RecyclerView.Adapter<NativeTvNavigationActivity.Row>() {
        override fun getItemCount() = entries.size

        /**
         * Child order is fixed: 0 artwork, 1 title, 2 subtitle, 3 progress bar, 4 time line.
         * onBindViewHolder casts each child by these indices.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NativeTvNavigationActivity.Row(LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL; isFocusable = true; isFocusableInTouchMode = true
            setPadding(activity.dp(6), activity.dp(6), activity.dp(6), activity.dp(6))
            background = activity.focusShape(false)
            addView(
                ImageView(activity).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    background = activity.shape(activity.surface, 8); clipToOutline = true
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(140))
            )
            addView(
                activity.text("", 15, true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(42))
            )
            addView(
                activity.text("", 11, false).apply { maxLines = 1; setTextColor(activity.muted) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(24))
            )
            addView(
                ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal).apply {
                    // With max 1,000, entry.progress is read on a 0–1000 scale, so a value of 250
                    // draws a quarter-filled bar.
                    max = 1_000; progressTintList = ColorStateList.valueOf(activity.accent)
                    progressBackgroundTintList = ColorStateList.valueOf(activity.surface)
                },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(4))
            )
            addView(
                activity.text("", 11, false).apply { maxLines = 1; setTextColor(activity.muted) },
                LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, activity.dp(24))
            )
            layoutParams = RecyclerView.LayoutParams(activity.dp(254), activity.dp(250)).apply { rightMargin = activity.dp(16) }
        })

        override fun onBindViewHolder(holder: NativeTvNavigationActivity.Row, position: Int) {
            // The subtitle is "S2 · E5  Pilot" for an episode, otherwise the profile name, or
            // empty if playlistId has no profile. The time line is "Up next" for upNext entries,
            // otherwise position / duration, or position plus " watched" when durationMs is 0 or
            // less.
            val entry = entries[position]
            val root = holder.itemView as LinearLayout; val art = root.getChildAt(0) as ImageView
            // Uses the episode thumbnail when it is present and not blank, otherwise the title
            // poster, so movies and episodes without stills still get art.
            activity.bindArtwork(art, entry.item.episode?.thumbnail?.takeIf { it.isNotBlank() } ?: entry.item.title.poster)
            (root.getChildAt(1) as TextView).text = entry.item.title.name
            (root.getChildAt(2) as TextView).text = entry.item.episode?.let { "S${it.season} · E${it.number}  ${it.title}" }
                ?: profiles[entry.item.playlistId]?.name.orEmpty()
            (root.getChildAt(3) as ProgressBar).progress = entry.progress
            (root.getChildAt(4) as TextView).text = if (entry.upNext) {
                "Up next"
            } else {
                "${activity.watchTime(entry.positionMs)}${if (entry.durationMs > 0) " / ${activity.watchTime(entry.durationMs)}" else " watched"}"
            }
            root.setOnFocusChangeListener { v, hasFocus ->
                v.background = activity.focusShape(hasFocus)
            if (hasFocus) {
                // The position is read from the holder when focus arrives rather than captured at
                // bind time. NO_POSITION, meaning a holder not bound to an adapter position, is
                // skipped so selectedIndex is never set to -1.
                val index = holder.bindingAdapterPosition
                if (index != RecyclerView.NO_POSITION) {
                    selectedIndex.element = index
                    activity.episodeRailIndex = index
                    activity.episodeRailNavigationActive = true
                    status.text = "${entry.item.label}  ·  ${profiles[entry.item.playlistId]?.name.orEmpty()}"
                    actionButtons[0].text = if (entry.upNext) "▶  Play Next" else "▶  Resume"
                    // The third action button is shown only for titles whose kind is exactly
                    // "series".
                    actionButtons[2].visibility = if (entry.item.title.kind == "series") View.VISIBLE else View.GONE
                }
            }
            }
            root.setOnClickListener {
                val index = holder.bindingAdapterPosition
                // The index is stored before the call because showContinueWatchingPlaySelected
                // receives selectedIndex, not the position.
                if (index == RecyclerView.NO_POSITION) return@setOnClickListener
                selectedIndex.element = index
                showContinueWatchingPlaySelected(
                    entries,
                    selectedIndex,
                    activity,
                    false
                )
            }
            // D-pad down jumps to the action buttons, up to the back button.
            root.setOnKeyListener { _, keyCode, event ->
                when {
                    // Only ACTION_DOWN is consumed. Returning true keeps the default key handling
                    // from also moving focus.
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN -> {
                        actionButtons.first().requestFocus(); true
                    }
                    event.action == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_UP -> {
                        back.requestFocus(); true
                    }
                    else -> false
                }
            }
        }
    }
