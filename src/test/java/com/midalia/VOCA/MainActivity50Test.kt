/*
 * Drives the kana board, MainActivity50, under Robolectric, reached the way a user reaches it: a
 * phrase board is set up, its "change" button is clicked, and the intent that click started opens
 * the kana activity. Scanning is simulated by space-key key-ups and by running the main looper in
 * 1000 ms steps, the default period VocaTest resets before each test. The assertions read the
 * shared scan list and scanLog, the views' background resources, the last TextToSpeech utterance
 * and the activity's private SoundPool.
 */
package com.midalia.VOCA

import android.app.Activity
import android.media.SoundPool
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class MainActivity50Test : VocaTest() {
    /**
     * Kept so a test can read the intents the phrase board started and hand the kana board's
     * result back to it.
     */
    private lateinit var board: ActivityController<MainActivity>
    private lateinit var a: MainActivity50

    @Before
    fun openFromThePhraseBoard() {
        board = Robolectric.buildActivity(MainActivity::class.java).setup()
        board.get().view<Button>("change").performClick()
        // Building from the board's started intent gives the kana activity whatever extras the
        // board put in it.
        a = Robolectric.buildActivity(MainActivity50::class.java, shadowOf(board.get()).nextStartedActivity).setup().get()
    }

    /**
     * Calls onKeyUp directly, so only the key-up handler is exercised, with no key-down first.
     */
    private fun press() = a.onKeyUp(KeyEvent.KEYCODE_SPACE, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SPACE))
    private fun tap(name: String) = a.view<View>(name).performClick()
    /**
     * Gives the resource id the current background was created from, which is how cursor, choiced,
     * selected and plain styles are told apart.
     */
    private fun drawable(name: String) = shadowOf(a.view<View>(name).background).createdFromResId
    /**
     * Maps the shared scan list to view entry names, giving the current scan order in readable
     * form.
     */
    private fun names() = scan.map { a.resources.getResourceEntryName(it.id) }
    private fun spoken() = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText
    private val text get() = a.view<TextView>("scanText").text.toString()
    private fun pool() = shadowOf(a.field<SoundPool>("soundPool"))

    /** Lets the cursor step `steps` times, presses, and waits until the choice has run and the next scan shows. */
    private fun choose(steps: Int) {
        // Each wait of one period moves the cursor one entry, then the press is handled and two
        // more periods let the choice run and the next scan appear; choose(0) picks the entry the
        // cursor is on.
        repeat(steps) { idle(1000) }
        press(); idle(); idle(1000); idle(1000)
    }

    @Test
    fun theScanNarrowsFromTheBoardToARowToAKana() {
        // Before any press the scan covers the whole board in this order, seven entries.
        assertEquals(listOf("scanSpace_0", "kesi", "kanaChange", "read", "delete", "change", "speed"), names())
        press(); idle()
        assertEquals(R.drawable.scan_space_choiced, drawable("scanSpace_0"))
        idle(1000)
        assertEquals(R.drawable.scan_space, drawable("scanSpace_0"))
        assertEquals(R.drawable.scan_cursor_style, drawable("kesi"))
        // The press at the start put the cursor on scanSpace_0 (index 0), and one period moved it
        // to kesi (index 1); six more reach index 7, which wraps to index 0 of the seven entries,
        // so the next press selects scanSpace_0.
        repeat(6) { idle(1000) }
        press(); idle()
        assertEquals(R.drawable.scan_space_selected, drawable("scanSpace_0"))
        idle(1000); idle(1000)
        // Selecting the space narrows the scan to the ten row views in the order row_a, row_ka, …
        // row_wa.
        assertEquals((0..9).map { a.resources.getResourceEntryName(a.view<View>("row_" + "a ka sa ta na ha ma ya ra wa".split(" ")[it]).id) }, names())
        assertEquals(R.drawable.scan_space_choiced, drawable("row_a"))
        // One step moves from row_a to row_ka, and picking it scans kana_5 to kana_9, five slots
        // per row.
        choose(1)
        assertEquals((5..9).map { "kana_$it" }, names())
        assertEquals("か", spoken())
        // Picking kana_6 writes it into scanText, speaks it, and puts the scan back to the whole
        // board with scanc false.
        choose(1)
        assertEquals("き", text)
        assertEquals("き", spoken())
        assertEquals("scanSpace_0", names()[0])
        assertFalse(scanc)
        assertEquals(R.drawable.scan_button_style, drawable("kana_6"))
    }

    @Test
    fun afterATapOnePressStartsTheScanAndABlankKanaBeeps() {
        // After a tap on kanaChange, the next press has to start a new scan rather than select
        // something.
        tap("kanaChange")
        press(); idle()
        assertEquals(R.drawable.scan_space_choiced, drawable("scanSpace_0"))
        choose(0)
        // From row_a, seven periods reach index 7 of "a ka sa ta na ha ma ya ra wa", row_ya, whose
        // first slot is kana_35 (7 × 5).
        repeat(7) { idle(1000) }
        press(); idle(); idle(1000)
        // Cleared just before the cursor reaches kana_35, so the check below sees only that step's
        // sound.
        pool().clearPlayed()
        idle(1000)
        assertEquals("", a.view<Button>("kana_35").text.toString())
        assertEquals(R.drawable.scan_cursor_style, drawable("kana_35"))
        assertTrue(pool().wasResourcePlayed(a.resources.getIdentifier("se_maoudamashii_system35", "raw", a.packageName)))
    }

    @Test
    fun kesiErasesTheLastCharacter() {
        // "はい " becomes "は" after one tap, so a trailing space is removed together with the
        // character before it; the third tap finds the text empty and leaves it empty.
        scanLog = "はい "
        tap("kesi")
        assertEquals("は", text)
        tap("kesi"); tap("kesi")
        assertEquals("", text)
    }

    @Test
    fun kanaChangeCyclesTheFourTables() {
        // Each of the four taps reads kana_0, kana_36 and kana_49. The fourth tap shows "あ" again,
        // the starting table's kana_0, so there are four tables in the cycle.
        val firsts = (1..4).map { tap("kanaChange"); listOf(0, 36, 49).map { a.view<Button>("kana_$it").text.toString() } }
        assertEquals(listOf(listOf("ぁ", "", ""), listOf("ア", "ユ", "？"), listOf("ァ", "", ""), listOf("あ", "ゆ", "？")), firsts)
        assertEquals("1字消す", a.view<Button>("kesi").text.toString())
        assertEquals("戻る", a.view<Button>("change").text.toString())
    }

    @Test
    fun theControlsWorkAsOnThePhraseBoard() {
        tap("kana_0"); tap("kana_1")
        tap("read")
        assertEquals("あい", spoken())
        tap("delete")
        assertEquals("", text)
        // One step up takes 1000 ms to 1200 ms, shown as "1.2"; two steps down then give 800 ms.
        tap("cursor_up")
        assertEquals("1.2", a.view<TextView>("speedMeter").text.toString())
        tap("cursor_down"); tap("cursor_down")
        assertEquals(800L, period)
        tap("imageButton")
        assertEquals(R.drawable.yomibut2, shadowOf(a.view<ImageButton>("imageButton").drawable).createdFromResId)
        // The narrow range drops change and speed from the board scan, leaving five entries.
        tap("scanTypeChange")
        assertEquals(listOf("scanSpace_0", "kesi", "kanaChange", "read", "delete"), names())
        assertEquals(R.drawable.hanibut, shadowOf(a.view<ImageButton>("scanTypeChange").drawable).createdFromResId)
        val opened = listOf("setting", "record").map { tap(it); shadowOf(a).nextStartedActivity.component!!.className }
        assertEquals(listOf(SettingScene::class.java.name, SoundRecorder::class.java.name), opened)
        // Opening other screens must not shut down the speech engine.
        assertFalse(shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).isShutdown)
    }

    @Test
    fun changeGoesBackToThePhraseBoardWithTheSentence() {
        // The press starts the scan; the first choose(0) selects the space, the second picks
        // row_a, and choose(2) picks kana_2, "う".
        press(); idle()
        choose(0)
        choose(0)
        choose(2)
        assertEquals("う", text)
        tap("change")
        assertTrue(a.isFinishing)
        // The result is delivered with the same intent the board started, as the host would return
        // it.
        shadowOf(board.get() as Activity).receiveResult(shadowOf(board.get()).nextStartedActivityForResult.intent, Activity.RESULT_OK, null)
        idle()
        val phrases = board.get()
        assertEquals("う", phrases.view<TextView>("scanText").text.toString())
        // A key-up of the 1 key also starts the board's scan, so the returned board scans from
        // button_0 again.
        phrases.onKeyUp(KeyEvent.KEYCODE_1, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_1)); idle()
        assertEquals(R.drawable.scan_cursor_style, shadowOf(phrases.view<View>("button_0").background).createdFromResId)
    }
}
