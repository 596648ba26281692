/*
 * Tests the phrase board, MainActivity, from a fresh start. The controller is built lazily, so a
 * test can write files or shared vars before start() runs setup. After that, Enter key-ups and
 * looper time in 1000 ms periods drive the scan. Assertions read the eighteen slot buttons, the
 * button.txt and word.txt lists in filesDir (word and sound name on alternating lines), the shared
 * scanLog, period, readMode, butNum and button vars, and the resources and paths the SoundPool
 * played.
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
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : VocaTest() {
    /**
     * Built but not yet created, so files and vars can be prepared before start().
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java)
    /**
     * Re-read on each use because recreate() replaces the instance.
     */
    private val a get() = controller.get()

    private fun start(): MainActivity = controller.setup().get()
    private fun press() = a.onKeyUp(KeyEvent.KEYCODE_ENTER, KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    private fun pool() = shadowOf(a.field<SoundPool>("soundPool"))
    /**
     * getIdentifier returns 0 for a name with no raw resource.
     */
    private fun raw(name: String) = a.resources.getIdentifier(name, "raw", a.packageName)
    private fun drawable(v: View) = shadowOf(v.background).createdFromResId
    private val text get() = a.view<TextView>("scanText").text.toString()

    @Test
    fun freshStartLabelsTheSlotsAndWritesTheDefaultLists() {
        start()
        val labels = (0..17).map { a.view<Button>("button_$it").text.toString() }
        val lines = File(a.filesDir, "button.txt").readLines()
        assertEquals("こんにちは", labels[0])
        // Slot labels are the even lines of button.txt, and each odd line names that word's sound,
        // such as "konnitiwa" after "こんにちは".
        assertEquals(lines.filterIndexed { i, _ -> i % 2 == 0 }, labels)
        assertEquals("konnitiwa", lines[1])
        assertEquals(lines, File(a.filesDir, "word.txt").readLines())
        assertEquals("1.0", a.view<TextView>("speedMeter").text.toString())
    }

    @Test
    fun theCursorStepsEachPeriodAndStopsAfterTwoLaps() {
        start()
        // The press puts the cursor on button_0 and plays its "_b" sound; each period then moves
        // on and plays the next slot's "_b" sound.
        press(); idle()
        assertEquals(R.drawable.scan_cursor_style, drawable(a.view("button_0")))
        assertTrue(pool().wasResourcePlayed(raw("konnitiwa_b")))
        idle(1000)
        assertEquals(R.drawable.scan_button_style, drawable(a.view("button_0")))
        assertEquals(R.drawable.scan_cursor_style, drawable(a.view("button_1")))
        assertTrue(pool().wasResourcePlayed(raw("onakasuita_b")))
        // The full range has 23 entries, and cursor_down is the last one (index 22). After 22
        // periods the cursor is on cursor_down, and 23 more bring it back there after one lap.
        repeat(21) { idle(1000) }
        assertEquals(R.drawable.cursor_left_state1, drawable(a.view("cursor_down")))
        repeat(23) { idle(1000) }
        assertEquals(R.drawable.cursor_left_state1, drawable(a.view("cursor_down")))
        // That step ends the second lap, so with lapLim 2 the scan stops with every style restored
        // instead of wrapping to button_0.
        idle(1000)
        assertEquals(R.drawable.cursor_left, drawable(a.view("cursor_down")))
        assertEquals(R.drawable.scan_button_style, drawable(a.view("button_0")))
        idle(1000)
        assertFalse(scanc)
    }

    @Test
    fun aPressSelectsAndTheActionRunsOnePeriodLater() {
        start()
        press(); idle(); idle(1000)
        // The second press only marks button_1 as choiced; the word is added and the full sound,
        // not the "_b" one, plays one period later.
        press(); idle()
        assertEquals(R.drawable.scan_cursor_choicedstyle, drawable(a.view("button_1")))
        assertEquals("", text)
        idle(1000)
        assertEquals("お腹がすいた ", text)
        assertTrue(pool().wasResourcePlayed(raw("onakasuita")))
        assertEquals(R.drawable.scan_button_style, drawable(a.view("button_1")))
        // After a choice the scan does not resume, and five quiet periods leave it ended.
        idle(5000)
        assertEquals(R.drawable.scan_button_style, drawable(a.view("button_0")))
        assertFalse(scanc)
    }

    @Test
    fun readModeOneBeepsAndTwoIsSilent() {
        // Set before start, so the board begins in mode 1, where each step plays the system beep
        // instead of the slot's "_b" sound.
        readMode = 1
        start()
        press(); idle()
        assertTrue(pool().wasResourcePlayed(raw("se_maoudamashii_system35")))
        assertFalse(pool().wasResourcePlayed(raw("konnitiwa_b")))
        a.view<ImageButton>("imageButton").performClick()
        assertEquals(2, readMode)
        // Cleared after the switch to mode 2, so the next step is seen to play nothing.
        pool().clearPlayed()
        idle(1000)
        assertFalse(pool().wasResourcePlayed(raw("se_maoudamashii_system35")))
        assertFalse(pool().wasResourcePlayed(raw("onakasuita_b")))
    }

    @Test
    fun tappedSlotsAddTheirWordAndPlayTheirSound() {
        // A sound name ending in ".wav" is played by its path in filesDir, and a plain name is
        // played as a raw resource. Tapping button_1 and then button_0 appends the words in tap
        // order.
        File(a.filesDir, "button.txt").writeText("録音語\nvoiceRecord_1.wav\nはい\nyes\n")
        start()
        a.view<Button>("button_1").performClick()
        a.view<Button>("button_0").performClick()
        assertEquals("はい 録音語 ", text)
        assertTrue(pool().wasResourcePlayed(raw("yes")))
        assertTrue(pool().wasPathPlayed("${a.filesDir.absolutePath}/voiceRecord_1.wav"))
    }

    @Test
    fun readSpeaksTheSentenceAndDeleteClearsIt() {
        scanLog = "はい "
        start()
        assertEquals("はい ", text)
        a.view<Button>("button_0").performClick()
        a.view<Button>("read").performClick()
        assertEquals("はい こんにちは ", shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
        // The sentence survives recreate, and delete clears the shared scanLog as well as the
        // view.
        controller.recreate()
        assertEquals("はい こんにちは ", text)
        a.view<Button>("delete").performClick()
        assertEquals("", text)
        assertEquals("", scanLog)
    }

    @Test
    fun speedButtonsStepByTwoHundredWithinTheBounds() {
        start()
        val meter = a.view<TextView>("speedMeter")
        // Six steps of 200 ms take 1000 ms to the 2000 ms upper bound.
        repeat(6) { a.view<Button>("cursor_up").performClick() }
        assertEquals(2000L, period)
        assertEquals("2.0", meter.text.toString())
        // Nine steps down reach 200 ms, and the tenth is held at that lower bound.
        repeat(10) { a.view<Button>("cursor_down").performClick() }
        assertEquals(200L, period)
        assertEquals("0.2", meter.text.toString())
    }

    @Test
    fun readModeAndScanRangeCycleWithTheirIcons() {
        start()
        val mode = a.view<ImageButton>("imageButton")
        // From readMode 0 the taps give modes 1, 2 and 0 again, shown as yomibut2, yomibut3 and
        // yomibut1.
        val icons = (1..3).map { mode.performClick(); shadowOf(mode.drawable).createdFromResId }
        assertEquals(listOf(R.drawable.yomibut2, R.drawable.yomibut3, R.drawable.yomibut1), icons)
        val range = a.view<ImageButton>("scanTypeChange")
        range.performClick()
        assertEquals(R.drawable.hanibut, shadowOf(range.drawable).createdFromResId)
        // butNum is the last index: 18 slots plus read and delete make 20 entries, so it is 19.
        // The full range has 23 entries, index 22.
        assertEquals(listOf("button_17", "read", "delete"), button.takeLast(3).map { a.resources.getResourceEntryName(it.id) })
        assertEquals(19, butNum)
        range.performClick()
        assertEquals(R.drawable.hanikino, shadowOf(range.drawable).createdFromResId)
        assertEquals(22, butNum)
        assertEquals("cursor_down", a.resources.getResourceEntryName(button.last().id))
    }

    @Test
    @Config(qualifiers = "land")
    fun inLandscapeASlotShowsTheWordThatItsTapAddsAndPlays() {
        // The landscape layout has to label and act like the portrait one.
        start()
        val labels = (0..17).map { a.view<Button>("button_$it").text.toString() }
        assertEquals(File(a.filesDir, "button.txt").readLines().filterIndexed { i, _ -> i % 2 == 0 }, labels)
        assertEquals(R.drawable.cursor_up, drawable(a.view("cursor_up")))
        a.view<Button>("button_1").performClick()
        assertEquals("お腹がすいた ", text)
        assertTrue(pool().wasResourcePlayed(raw("onakasuita")))
    }

    @Test
    fun aBoardRebuiltOrOpenedInNarrowModeShowsTheNarrowIcon() {
        start()
        a.view<ImageButton>("scanTypeChange").performClick()
        // The narrow range outlives recreate and carries over to a kana board opened from this
        // one.
        controller.recreate()
        assertEquals(R.drawable.hanibut, shadowOf(a.view<ImageButton>("scanTypeChange").drawable).createdFromResId)
        a.view<Button>("change").performClick()
        val kana = Robolectric.buildActivity(MainActivity50::class.java, shadowOf(a).nextStartedActivity).setup().get()
        assertEquals(R.drawable.hanibut, shadowOf(kana.view<ImageButton>("scanTypeChange").drawable).createdFromResId)
    }

    @Test
    fun otherScreensOpenForAResultThatReloadsTheBoard() {
        start()
        // Each of change, setting and record opens its screen for a result.
        val opened = listOf("change", "setting", "record").map {
            a.view<Button>(it).performClick()
            shadowOf(a).nextStartedActivityForResult.intent.component!!.className
        }
        assertEquals(listOf(MainActivity50::class, SettingScene::class, SoundRecorder::class).map { it.java.name }, opened)
        // button.txt is rewritten before RESULT_OK arrives, which shows the board reloads its
        // slots from the file on return.
        File(a.filesDir, "button.txt").writeText("みず\nyes\n")
        shadowOf(a as Activity).receiveResult(shadowOf(a).nextStartedActivity, Activity.RESULT_OK, null)
        idle()
        assertEquals("みず", a.view<Button>("button_0").text.toString())
    }
}
