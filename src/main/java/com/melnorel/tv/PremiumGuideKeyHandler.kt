/*
 * Handles key events for a guide screen whose focus moves among the "menu", "categories" and
 * "content" zones. Horizontal key-downs that count as panel moves update caller-owned Compose
 * state and are consumed. That state covers rail expansion, focused zone, navigation depth, focus
 * destination and the remembered category scroll position. The direction stored in
 * heldPanelDirectionState makes repeats and the matching key-up do nothing further. Up and Down
 * only expand the rail and are never consumed. While the exit confirmation is showing, no event is
 * handled.
 */
package com.melnorel.tv

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import kotlin.jvm.internal.Ref

/**
 * Holds no state of its own. selectedCategoryRow is read at press time, so the handler sees the
 * caller's latest value.
 */
private class PremiumGuideKeyHandler(
    private val isMediaSection: Boolean,
    private val section: String,
    private val categoryListState: LazyListState,
    private val confirmExitState: MutableState<Boolean>,
    private val focusedZoneState: MutableState<String>,
    private val navDepthState: MutableState<Int>,
    private val restoringFullscreenGuideFocusState: MutableState<Boolean>,
    private val railExpandedState: MutableState<Boolean>,
    private val heldPanelDirectionState: MutableState<Key?>,
    private val rememberedCategoryTopState: MutableState<Int>,
    private val rememberedCategoryOffsetState: MutableState<Int>,
    private val waitingToShowFullGuideState: MutableState<Boolean>,
    private val focusDestinationState: MutableState<String>,
    private val selectedCategoryRow: Ref.IntRef,
    private val categoryEntryKeyState: MutableState<String?>,
    private val categoryRowsReadyState: MutableState<Boolean>,
    private val waitingToHideMainMenuState: MutableState<Boolean>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        if (confirmExitState.value) return false

        // This case qualifies in any section, while every other guide-key case needs
        // isMediaSection.
        val leftFromMenu = focusedZoneState.value == "menu" &&
            navDepthState.value == 0 &&
            event.key == Key.DirectionLeft
        // Decides which horizontal presses are handled. Right from categories qualifies only below
        // FloatingNavPolicy.GUIDE_DEPTH, so at or above that depth it returns false. Left from
        // content qualifies only when section is "tv".
        val openGuideKey = when (event.key) {
            Key.DirectionRight -> isMediaSection &&
                (
                    (focusedZoneState.value == "menu" && navDepthState.value == 0) ||
                        (focusedZoneState.value == "categories" && navDepthState.value < FloatingNavPolicy.GUIDE_DEPTH)
                    )
            Key.DirectionLeft -> leftFromMenu ||
                (isMediaSection && focusedZoneState.value == "categories") ||
                (isMediaSection && section == "tv" && focusedZoneState.value == "content")
            else -> false
        }
        when (event.key) {
            Key.DirectionUp, Key.DirectionDown -> {
                // The rail expands on any Up or Down key-down in the top-level menu unless
                // fullscreen guide focus is being restored. The event still ends unconsumed at the
                // final return.
                if (
                    event.type == KeyEventType.KeyDown &&
                    focusedZoneState.value == "menu" &&
                    navDepthState.value == 0 &&
                    !restoringFullscreenGuideFocusState.value
                ) {
                    railExpandedState.value = true
                }
            }

            Key.DirectionRight, Key.DirectionLeft -> {
                // A key-up is consumed only when it releases the recorded held direction. Clearing
                // that direction lets the next press act again; other key-ups pass through.
                if (event.type == KeyEventType.KeyUp) {
                    if (heldPanelDirectionState.value == event.key) {
                        heldPanelDirectionState.value = null
                        return true
                    }
                    return false
                }
                // Event types other than KeyUp and KeyDown pass through untouched.
                if (event.type != KeyEventType.KeyDown) return false
                if (openGuideKey) {
                    // Repeated key-downs while the same direction is held are consumed without acting again.
                    if (heldPanelDirectionState.value != event.key) {
                        heldPanelDirectionState.value = event.key
                        // Branch order matters. For example, Right from "categories" is caught
                        // before the general Right case, so the general Right case only sees Right
                        // from the top-level menu.
                        when {
                            leftFromMenu -> {
                                railExpandedState.value = true
                            }

                            event.key == Key.DirectionRight && focusedZoneState.value == "categories" -> {
                                // The category list's first visible row and its pixel offset are
                                // stored in shared state before focus heads to the guide.
                                rememberedCategoryTopState.value = categoryListState.firstVisibleItemIndex
                                rememberedCategoryOffsetState.value =
                                    categoryListState.firstVisibleItemScrollOffset
                                waitingToShowFullGuideState.value = true
                                focusDestinationState.value = "guide"
                            }

                            // Here the press comes from the top-level menu, so the rail folds and
                            // the category list is reopened.
                            event.key == Key.DirectionRight -> {
                                railExpandedState.value = false
                                openRememberedCategory(
                                    selectedCategoryRow = selectedCategoryRow,
                                    categoryListState = categoryListState,
                                    isMediaSection = isMediaSection,
                                    navDepthState = navDepthState,
                                    categoryEntryKeyState = categoryEntryKeyState,
                                    categoryRowsReadyState = categoryRowsReadyState,
                                    focusDestinationState = focusDestinationState,
                                    waitingToHideMainMenuState = waitingToHideMainMenuState
                                )
                            }

                            // Left from content in the "tv" section reopens categories but leaves
                            // the rail's expansion unchanged.
                            focusedZoneState.value == "content" -> {
                                openRememberedCategory(
                                    selectedCategoryRow = selectedCategoryRow,
                                    categoryListState = categoryListState,
                                    isMediaSection = isMediaSection,
                                    navDepthState = navDepthState,
                                    categoryEntryKeyState = categoryEntryKeyState,
                                    categoryRowsReadyState = categoryRowsReadyState,
                                    focusDestinationState = focusDestinationState,
                                    waitingToHideMainMenuState = waitingToHideMainMenuState
                                )
                            }

                            else -> {
                                // Only Left from "categories" in a media section reaches here; it
                                // sends focus back to the top-level menu at depth 0.
                                railExpandedState.value = true
                                focusedZoneState.value = "menu"
                                navDepthState.value = 0
                                focusDestinationState.value = "menu"
                            }
                        }
                    }
                } else {
                    return false
                }
                // Every qualifying key-down is consumed, including held repeats that changed
                // nothing.
                return true
            }

            else -> Unit
        }
        // Keys other than the four arrows, and Up/Down after possibly expanding the rail, are left
        // unconsumed.
        return false
    }
}

/** Goes back into the category list at the row chosen last, and lets the main menu fold away. */
private fun openRememberedCategory(
    selectedCategoryRow: Ref.IntRef,
    categoryListState: LazyListState,
    isMediaSection: Boolean,
    navDepthState: MutableState<Int>,
    categoryEntryKeyState: MutableState<String?>,
    categoryRowsReadyState: MutableState<Boolean>,
    focusDestinationState: MutableState<String>,
    waitingToHideMainMenuState: MutableState<Boolean>
) {
    // A negative stored row is clamped, so -1 scrolls to row 0.
    categoryListState.requestScrollToItem(selectedCategoryRow.element.coerceAtLeast(0))
    // Clearing the entry key and the ready flag means the category rows are treated as not yet
    // ready again.
    categoryEntryKeyState.value = null
    categoryRowsReadyState.value = false
    // Depth 1 in media sections, 0 otherwise.
    navDepthState.value = if (isMediaSection) 1 else 0
    focusDestinationState.value = "categories"
    waitingToHideMainMenuState.value = true
}
