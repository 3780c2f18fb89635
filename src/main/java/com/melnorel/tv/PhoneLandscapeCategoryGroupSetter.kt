/*
 * Click action that selects a category by writing its id into lfx.group.
 */
package com.melnorel.tv

internal class PhoneLandscapeCategoryGroupSetter(private val lfx: PhoneLfx, private val category: TvCategory) : () -> Unit {
    override fun invoke() {
        lfx.group = category.id
    }
}
