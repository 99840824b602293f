package dev.jocelyn.oneline.slices.share

import android.icu.text.RuleBasedNumberFormat
import java.util.Locale

/*
 * Numbers in words for the plates and cards. The cards are worded in English, so the words are
 * English whatever the device's locale.
 */

private fun words(n: Int, ruleSet: String? = null): String {
    val format = RuleBasedNumberFormat(Locale.ENGLISH, RuleBasedNumberFormat.SPELLOUT)
    if (ruleSet != null) format.setDefaultRuleSet(ruleSet)
    return format.format(n.toLong())
}

/** The cardinal in words: 23 gives "twenty-three". */
fun spellOut(n: Int): String = words(n)

/** [spellOut] with its first letter in capitals: 23 gives "Twenty-three". */
fun spellOutCapitalised(n: Int): String = spellOut(n).replaceFirstChar { it.titlecase(Locale.ENGLISH) }

/** The ordinal in words: 7 gives "seventh", 21 "twenty-first". */
fun ordinalWords(n: Int): String = words(n, "%spellout-ordinal")
