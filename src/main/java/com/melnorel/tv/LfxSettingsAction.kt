/*
 * Bundles a settings entry's id, icon name, texts and the callback the dashboard runs on click.
 */
package com.melnorel.tv

data class LfxSettingsAction(
    val id: String,
    val icon: String,
    val title: String,
    val description: String,
    val action: () -> Unit,
)
