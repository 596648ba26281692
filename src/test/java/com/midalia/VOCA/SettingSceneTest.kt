/*
 * Tests the settings screen, SettingScene, opened for a result from a phrase board, so a return
 * can be simulated by handing the stored intent back with RESULT_OK. The spinner lists the words
 * of word.txt after an extra first entry. Choosing a word and tapping a slot puts it there, and
 * the back button's dialog, answered through answer(), decides whether the slots and volume are
 * written. Files are read directly from filesDir.
 */
package com.midalia.VOCA

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.SoundPool
import android.widget.Button
import android.widget.SeekBar
import android.widget.Spinner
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
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SettingSceneTest : VocaTest() {
    private lateinit var board: ActivityController<MainActivity>
    private lateinit var settings: ActivityController<SettingScene>
    /**
     * Kept so returnToBoard can deliver the result with the intent the board started.
     */
    private lateinit var opened: Intent
    private val a get() = settings.get()

    @Before
    fun openFromThePhraseBoard() {
        board = Robolectric.buildActivity(MainActivity::class.java).setup()
        board.get().view<Button>("setting").performClick()
        opened = shadowOf(board.get()).nextStartedActivityForResult.intent
        settings = Robolectric.buildActivity(SettingScene::class.java, opened).setup()
    }

    private fun slot(i: Int) = a.view<Button>("button_$i")
    private fun returnToBoard(): MainActivity {
        shadowOf(board.get() as Activity).receiveResult(opened, Activity.RESULT_OK, null)
        idle()
        return board.get()
    }

    @Test
    fun aWordPutOnASlotIsSavedOnYes() {
        val spinner = a.view<Spinner>("spinner")
        // Spinner entries are word.txt's even lines after the extra entry at position 0, so
        // position 6 is words[5].
        val words = File(a.filesDir, "word.txt").readLines().filterIndexed { i, _ -> i % 2 == 0 }
        assertEquals(listOf("他の単語") + words, (0 until spinner.count).map { spinner.getItemAtPosition(it) })
        assertEquals(words.take(18), (0..17).map { slot(it).text.toString() })
        // idle lets the spinner's selection callback run before the slot is tapped.
        spinner.setSelection(6); idle()
        slot(2).performClick()
        // The slot is relabelled at once, but nothing is written until the dialog is answered.
        assertEquals("いいえ", slot(2).text.toString())
        // Progress 4 becomes volume 0.4 once the change is saved.
        a.view<SeekBar>("seekBar").progress = 4
        a.view<Button>("back").performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(a.isFinishing)
        val lines = File(a.filesDir, "button.txt").readLines()
        assertEquals(listOf("いいえ", "no"), lines.subList(4, 6))
        assertEquals(36, lines.size)
        assertEquals(0.4f, volume)
        assertEquals("いいえ", returnToBoard().view<Button>("button_2").text.toString())
    }

    @Test
    fun noLeavesWithoutWriting() {
        val before = File(a.filesDir, "button.txt").readText()
        // The same kind of changes as the yes case are made, so the unchanged file shows they were
        // all dropped.
        a.view<Spinner>("spinner").setSelection(1); idle()
        slot(3).performClick()
        a.view<SeekBar>("seekBar").progress = 2
        a.view<Button>("back").performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertEquals(before, File(a.filesDir, "button.txt").readText())
        assertEquals(1f, volume)
    }

    @Test
    fun theSliderShowsAndPreviewsTheVolume() {
        val pool = a.field<SoundPool>("soundPool")
        a.view<SeekBar>("seekBar").progress = 7
        assertEquals("音量:0.7", a.view<TextView>("vol").text.toString())
        val played = shadowOf(pool).getResourcePlaybacks(a.resources.getIdentifier("se_maoudamashii_system35", "raw", a.packageName))
        // The preview plays the system beep at 0.3 times the slider value, 0.21 for progress 7.
        assertEquals(0.3f * 0.7f, played.last().leftVolume, 1e-6f)
    }

    @Test
    fun resetRestoresTheListsAndDeletesRecordingsOnlyOnYes() {
        val defaults = File(a.filesDir, "word.txt").readText()
        File(a.filesDir, "word.txt").appendText("みず\nvoiceRecord_1.wav\n")
        File(a.filesDir, "button.txt").writeText("みず\nvoiceRecord_1.wav\n")
        File(a.filesDir, "voiceRecord_1.wav").writeText("take")
        // Answering no must keep the recording and both lists.
        a.view<Button>("initFile").performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(File(a.filesDir, "voiceRecord_1.wav").exists())
        a.view<Button>("initFile").performClick()
        // Yes deletes the recording, restores both files to the fresh-start defaults and relabels
        // the slots.
        answer(DialogInterface.BUTTON_POSITIVE)
        assertFalse(File(a.filesDir, "voiceRecord_1.wav").exists())
        assertEquals(defaults, File(a.filesDir, "word.txt").readText())
        assertEquals(defaults, File(a.filesDir, "button.txt").readText())
        assertEquals("こんにちは", slot(0).text.toString())
        // 19 entries means the extra entry plus the 18 default words, so the appended word is
        // gone.
        assertEquals(19, a.view<Spinner>("spinner").count)
    }

    @Test
    fun theRecorderOpensAndTheListReloadsOnReturn() {
        a.view<Button>("record").performClick()
        val recorder = shadowOf(a as Activity).nextStartedActivityForResult.intent
        assertEquals(SoundRecorder::class.java.name, recorder.component!!.className)
        // The word is appended while the recorder is open, so the reload on return is what puts it
        // last in the spinner.
        File(a.filesDir, "word.txt").appendText("みず\nvoiceRecord_1.wav\n")
        shadowOf(a as Activity).receiveResult(recorder, Activity.RESULT_OK, null)
        idle()
        val spinner = a.view<Spinner>("spinner")
        assertEquals("みず", spinner.getItemAtPosition(spinner.count - 1))
    }
}
