package com.melnorel.tv

/** Groups channels by their normalized title for XMLTV matching. */
internal fun Iterable<TvChannel>.xmltvChannelKeys(): Grouping<TvChannel, Any> =
    object : Grouping<TvChannel, Any> {
        override fun sourceIterator() = iterator()

        override fun keyOf(element: TvChannel) = SmartEpg.normalizedName(element.title)
    }
