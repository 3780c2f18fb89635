package com.melnorel.tv

import java.text.Normalizer
import java.util.Locale

object VodSearch {
    const val RESULT_LIMIT = 200
    private val marks = Regex("\\p{M}+")
    private val separators = Regex("[^\\p{L}\\p{N}]+")

    /**
     * Accent- and case-insensitive form: "amélie" and "Le Flûte Enchantée"
     * compare equal to their unaccented, differently-cased spellings.
     */
    fun normalized(value: String): String {
        val decomposed = Normalizer.normalize(value, Normalizer.Form.NFD)
        // NFD splits "é" into "e" plus a combining mark, which marks strips. Runs of separators
        // become one space, so "Spider-Man!" becomes "spider man".
        return marks.replace(decomposed, "")
            .lowercase(Locale.ROOT)
            .replace(separators, " ")
            .trim()
    }

    fun tokens(query: String): List<String> =
        normalized(query).split(' ').filter { it.isNotBlank() }

    /** Every token must appear somewhere in the title (substring AND). */
    fun matches(title: VodTitle, tokens: List<String>): Boolean {
        // An empty or punctuation-only query matches nothing rather than everything.
        if (tokens.isEmpty()) return false
        val haystack = normalized("${title.name} ${title.year}")
        // Tokens match as substrings, so "mat" matches "Matrix", and "1999" matches through the
        // year.
        return tokens.all { it in haystack }
    }
}
