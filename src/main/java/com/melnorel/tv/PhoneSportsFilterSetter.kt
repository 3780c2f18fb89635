/*
 * Click action that stores its fixed filter string in data.sportsFilter.
 */
package com.melnorel.tv

internal class PhoneSportsFilterSetter(private val data: PhoneGuideData, private val filter: String) : () -> Unit{
    override fun invoke() {
        data.sportsFilter = filter
    }
}
