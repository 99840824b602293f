/*
 * Checks that the share slice's number wording stays English while the default locale is German.
 * It covers a hyphenated cardinal, a capitalised cardinal where only the first letter is upper
 * case, and two spelled-out ordinals.
 */
package dev.jocelyn.oneline.share

import androidx.test.ext.junit.runners.AndroidJUnit4
import dev.jocelyn.oneline.slices.share.ordinalWords
import dev.jocelyn.oneline.slices.share.spellOut
import dev.jocelyn.oneline.slices.share.spellOutCapitalised
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NumberWordsTest {

    @Test
    fun numbersAreEnglishWordsWhateverTheLocale() {
        val saved = Locale.getDefault()
        // The default locale is process-wide, so it is changed only inside try and restored in
        // finally, which keeps it from leaking into later tests.
        Locale.setDefault(Locale.GERMANY)
        try {
            assertEquals("twenty-three", spellOut(23))
            assertEquals("Three hundred sixty-six", spellOutCapitalised(366))
            assertEquals(listOf("seventh", "twenty-first"), listOf(ordinalWords(7), ordinalWords(21)))
        } finally {
            Locale.setDefault(saved)
        }
    }
}
