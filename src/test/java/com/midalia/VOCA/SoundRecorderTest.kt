/*
 * Tests the recording screen, SoundRecorder, opened for a result from a phrase board.
 * Robolectric's MediaPlayer is told every source lasts 500 ms. The activity's recorder, player,
 * path and fileName fields are read by reflection to see the state behind the record and play
 * buttons. A take is one record click to start and one to stop; save() types a name, presses back
 * and answers yes. The tests then read word.txt to see where the name and file went.
 */
package com.midalia.VOCA

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.media.SoundPool
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SoundRecorderTest : VocaTest() {
    private lateinit var board: ActivityController<MainActivity>
    private lateinit var a: SoundRecorder

    @Before
    fun openFromThePhraseBoard() {
        // Every source reports 500 ms, so a playback completes within the 600 ms idle below.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(500, 0) }
        board = Robolectric.buildActivity(MainActivity::class.java).setup()
        board.get().view<Button>("record").performClick()
        a = Robolectric.buildActivity(SoundRecorder::class.java, shadowOf(board.get()).nextStartedActivityForResult.intent).setup().get()
    }

    private fun <T> field(name: String): T = a.field(name)
    private fun label(name: String) = a.view<Button>(name).text.toString()
    /**
     * Start and stop; there is no idle between them, so the take never reaches the time limit.
     */
    private fun record() {
        a.view<Button>("record").performClick()
        a.view<Button>("record").performClick()
    }
    private fun save(name: String) {
        a.view<EditText>("editFileName").setText(name)
        a.view<Button>("back").performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
    }

    @Test
    fun aRefusedMicrophoneClosesTheRecorder() {
        // On setup the screen asks only for RECORD_AUDIO, and a denial must finish it.
        val asked = shadowOf(a).lastRequestedPermission
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked.requestedPermissions.toList())
        a.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
        assertTrue(a.isFinishing)
    }

    @Test
    fun aTakeStopsOnTheSecondPressOrAfterThreeSeconds() {
        a.view<Button>("record").performClick()
        assertEquals("\u9332\u97f3\u4e2d", label("record"))
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, shadowOf(field<MediaRecorder>("recorder")).state)
        // A take left running stops itself at 3000 ms, restoring the label and clearing the
        // recorder field.
        idle(3000)
        assertEquals("\u9332\u97f3", label("record"))
        assertNull(field<MediaRecorder?>("recorder"))
        // A file written at the take's path must be gone after the next take, so each new take
        // removes the previous one.
        val first = File(field<String>("path")).apply { writeText("take") }
        record()
        assertEquals("\u9332\u97f3", label("record"))
        assertNull(field<MediaRecorder?>("recorder"))
        assertFalse(first.exists())
        // A take is stopped after 1000 ms and restarted, then 2500 ms more pass, beyond the first
        // take's 3000 ms mark; it is still recording, so the earlier take's timed stop must not
        // end the new one.
        a.view<Button>("record").performClick(); idle(1000)
        record()
        idle(2500)
        assertEquals("\u9332\u97f3\u4e2d", label("record"))
    }

    @Test
    fun playPlaysTheTakeAndStops() {
        record()
        a.view<Button>("play").performClick()
        assertEquals("\u518d\u751f\u4e2d", label("play"))
        assertEquals(DataSource.toDataSource(field<String>("path")), shadowOf(field<MediaPlayer>("player")).dataSource)
        assertTrue(shadowOf(field<MediaPlayer>("player")).isReallyPlaying)
        // After 600 ms, which is past the 500 ms source, completion restores the label and clears
        // the player.
        idle(600)
        assertEquals("\u518d\u751f", label("play"))
        assertNull(field<MediaPlayer?>("player"))
        // A second click while playing stops playback at once.
        a.view<Button>("play").performClick()
        a.view<Button>("play").performClick()
        assertEquals("\u518d\u751f", label("play"))
        assertNull(field<MediaPlayer?>("player"))
    }

    @Test
    fun yesSavesTheTakeUnderItsNameOrReplacesIt() {
        record()
        save("\u306f\u3044")
        assertTrue(a.isFinishing)
        val lines = File(a.filesDir, "word.txt").readLines()
        assertEquals(36, lines.size)
        assertEquals(field<String>("fileName"), lines[9])
        // A second name not yet in the list is appended as a word line and a file-name line.
        record()
        save("\u307f\u305a")
        val added = File(a.filesDir, "word.txt").readLines()
        assertEquals(listOf("\u307f\u305a", field<String>("fileName")), added.takeLast(2))
    }

    @Test
    fun aMissingNameOrTakeShowsAToastAndNoDiscardsTheTake() {
        // Saving with no take shows a toast and keeps the screen open.
        save("\u307f\u305a")
        assertEquals("\u9332\u97f3\u3092\u3057\u3066\u304f\u3060\u3055\u3044\u3002", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        record()
        // An empty name also shows a toast, even with a take recorded.
        save("")
        assertEquals("\u5358\u8a9e\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", ShadowToast.getTextOfLatestToast())
        assertFalse(a.isFinishing)
        // Answering no must delete the take, finish the screen and leave word.txt at 36 lines.
        val take = File(field<String>("path")).apply { writeText("take") }
        a.view<Button>("back").performClick()
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertTrue(a.isFinishing)
        assertFalse(take.exists())
        assertEquals(36, File(a.filesDir, "word.txt").readLines().size)
    }

    @Test
    fun aSavedWordCanBePutOnASlotAndPlays() {
        record()
        save("\u307f\u305a")
        val take = "${a.filesDir.absolutePath}/${field<String>("fileName")}"
        board.get().view<Button>("setting").performClick()
        val settings = Robolectric.buildActivity(SettingScene::class.java, shadowOf(board.get()).nextStartedActivityForResult.intent).setup().get()
        val spinner = settings.view<Spinner>("spinner")
        // The saved word is last in the spinner, so it is the one put on slot 0.
        spinner.setSelection(spinner.count - 1); idle()
        settings.view<Button>("button_0").performClick()
        settings.view<Button>("back").performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        // Delivering the result reloads the board from button.txt, so the tap below adds the new
        // word and plays its file by its full path.
        shadowOf(board.get() as Activity).receiveResult(shadowOf(board.get()).nextStartedActivity, Activity.RESULT_OK, null)
        idle()
        val phrases = board.get()
        phrases.view<Button>("button_0").performClick()
        assertEquals("\u307f\u305a ", scanLog)
        val pool = phrases.field<SoundPool>("soundPool")
        assertTrue(shadowOf(pool).wasPathPlayed(take))
    }
}
