/*
 * Checks that FAQActivity titles its action bar, fills its container with a tips card and eight
 * numbered question cards, and finishes when the action bar's home button is pressed.
 */
package com.example.myapplication

import android.widget.LinearLayout
import android.widget.TextView
import androidx.cardview.widget.CardView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FAQActivityTest {

    /**
     * Reads the first text view of a card's inner layout, which holds the question line.
     */
    private fun CardView.question() = ((getChildAt(0) as LinearLayout).getChildAt(0) as TextView).text.toString()

    @Test
    fun fillsTipsAndEightQuestionsAndUpGoesBack() {
        val faq = Robolectric.buildActivity(FAQActivity::class.java).setup().get()
        assertEquals("常见问题", faq.supportActionBar?.title.toString())

        val cards = faq.findViewById<LinearLayout>(R.id.faq_container).childViews.filterIsInstance<CardView>()
        // Only the part before the colon is compared, so a question line that starts with Q3 and a
        // colon becomes Q3.
        assertEquals(listOf("重要提示") + (1..8).map { "Q$it" }, cards.map { it.question().substringBefore(":") })
        // the tips card, the divider, then eight cards with a spacer between each two
        assertEquals(1 + 1 + 8 + 7, faq.findViewById<LinearLayout>(R.id.faq_container).childCount)

        shadowOf(faq).clickMenuItem(android.R.id.home)
        assertTrue(faq.isFinishing)
    }
}
