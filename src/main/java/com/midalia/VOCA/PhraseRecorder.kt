/*
 * Records a short voice clip from the microphone into the app's files directory, plays it back,
 * and on leaving can save it under a typed name in a word list file. The button handlers flip the
 * shared mStartRecording and mStartPlaying flags and go through onRecord and onPlay to the
 * recorder and player fields. A main-thread handler stops a running recording after COUNT_TIME
 * milliseconds by pressing the record button in code. The word list holds a name line followed by
 * a file-name line for each entry, and writeWordFile rewrites it whole after replacing or adding
 * one entry.
 */
package com.midalia.VOCA

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import java.io.File
import java.io.IOException

// Time in milliseconds after which a running recording is stopped automatically
private const val COUNT_TIME = 3000L
private const val LOG_TAG = "AudioRecordTest"
private const val REQUEST_RECORD_AUDIO_PERMISSION = 200

private val phraseCharset = Charsets.UTF_8

class SoundRecorder : AppCompatActivity() {

    private var permissionToRecordAccepted = false

    private var permissions: Array<String> = arrayOf(Manifest.permission.RECORD_AUDIO)

    /**
     * Stays empty until the first recording starts, which lets backButton tell that nothing was
     * recorded.
     */
    private var path: String = ""
    private var fileName: String = ""

    /**
     * True means the next record press starts a recording; it flips after every handled press, so
     * false means a recording is running.
     */
    private var mStartRecording = true
    /**
     * True means the next play press starts playback; it flips only when a press is handled, so
     * false means a player is active.
     */
    private var mStartPlaying = true

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Any other request code, or an empty or denied result, counts as refused and closes the
        // activity.
        permissionToRecordAccepted = if (requestCode == REQUEST_RECORD_AUDIO_PERMISSION) {
            grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED
        } else false
        if (!permissionToRecordAccepted) finish()
    }

    private var recorder : MediaRecorder? = null
    private var player : MediaPlayer? = null

    private fun onRecord(start: Boolean) {
        if (start) {
            // path still names the previous take here, so deleting it before createFile picks a
            // new name keeps only the latest take on disk.
            if (File(path).exists()) {
                File(path).delete()
            }
            startRecording()
        } else {
            stopRecording()
        }
    }

    private fun onPlay(start: Boolean) {
        if (start) {
            startPlaying()
        } else {
            stopPlaying()
        }
    }

    private fun startPlaying() {
        player = MediaPlayer().apply {
            try {
                // When playback ends, the play button is pressed in code; with mStartPlaying false
                // that releases the player and restores the label.
                setOnCompletionListener {
                    playButton()
                }
                setDataSource(path)
                prepare()
                start()
            } catch (e: IOException) {
                Log.e(LOG_TAG, "prepare() failed")
                // The broken player is released and never kept, so player stays null.
                release()
                return
            }
        }
    }

    private fun stopPlaying() {
        player?.release()
        player = null
    }

    private fun startRecording() {
        createFile()
        recorder = MediaRecorder().apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.DEFAULT)
            setOutputFile(path)
            setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB)
            try {
                prepare()
            } catch (e: IOException) {
                Log.e(LOG_TAG, "prepare() failed")
            }
            start()
            // The stop is scheduled on each start, and stopRecording cancels it, so a manual stop
            // before 3000 ms leaves no stop pending.
            handler.postDelayed(runnable, COUNT_TIME)
        }
    }

    private val handler = Handler(Looper.getMainLooper())

    // Stops the recording if it is still running when the timer fires
    private val runnable = Runnable {
        // mStartRecording is false only while a recording runs, so the timer does nothing if the
        // user already stopped.
        if (!mStartRecording) {
            recordButton()
        }
    }

    private fun stopRecording() {
        handler.removeCallbacks(runnable)
        recorder?.apply {
            stop()
            release()
        }
        recorder = null
    }

    private fun createFile() {
        // The millisecond timestamp gives each take its own name; fileName keeps the bare name
        // that goes into the word list, and path keeps the full location.
        fileName = "voiceRecord_"+System.currentTimeMillis().toString()+".wav"
        path = "${filesDir.absolutePath}/$fileName"
    }

    /**
     * The default view lets the timer call this without a click, and views that are not Buttons
     * are ignored.
     */
    fun recordButton(view: View = findViewById<Button>(R.id.record)) {
        if (view is Button) {
            onRecord(mStartRecording)
            // The label is picked from the state before it flips, so the starting press and the
            // stopping press get different labels.
            view.text = if(mStartRecording) "\u9332\u97f3\u4e2d" else "\u9332\u97f3"
            mStartRecording = !mStartRecording
        }
    }

    fun playButton(view: View = findViewById<Button>(R.id.play)) {
        if (view is Button) {
            onPlay(mStartPlaying)
            // If starting failed, startPlaying leaves player null, so the label and flag stay as
            // they were and the next press tries again.
            if (mStartPlaying && player == null) return
            view.text = if (mStartPlaying) "\u518d\u751f\u4e2d" else "\u518d\u751f"
            mStartPlaying = !mStartPlaying
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_soundrecorder)

        volumeControlStream = AudioManager.STREAM_MUSIC
        // Request permissions
        // 許可する。許可に使う文字列はいくつか種類があるけど、これは録音用のもの。
        ActivityCompat.requestPermissions(this, permissions, REQUEST_RECORD_AUDIO_PERMISSION)
    }

    fun backButton(view: View) {
        var exJump : Int = 0
        val alertDialogBuilder = AlertDialog.Builder(this)
        // Declining deletes the current take and leaves without saving it.
        alertDialogBuilder.setNegativeButton("\u3044\u3044\u3048") { dialog, id ->
            if (File(path).exists()) {
                File(path).delete()
            }
            finish()
        }
        alertDialogBuilder.setPositiveButton("\u306f\u3044") { dialog, id ->
            val editText = findViewById<EditText>(R.id.editFileName)
            val fileName_ = editText.text?.toString()
            // An empty name, or no recording yet, only shows a toast and keeps the activity open;
            // otherwise the entry is saved and the activity closes.
            if (fileName_.isNullOrEmpty()) {
                exJump = 1
            } else if (path.isEmpty()) {
                exJump = 2
            } else {
                writeWordFile(fileName_, fileName)
                finish()
            }
            when (exJump) {
                1 -> Toast.makeText(this, "\u5358\u8a9e\u306e\u540d\u524d\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002", Toast.LENGTH_SHORT).show()
                2 -> Toast.makeText(this, "\u9332\u97f3\u3092\u3057\u3066\u304f\u3060\u3055\u3044\u3002", Toast.LENGTH_SHORT).show()
            }
        }
        alertDialogBuilder.setMessage("\u9332\u97f3\u3057\u305f\u97f3\u58f0\u30d5\u30a1\u30a4\u30eb\u3092\u4fdd\u5b58\u3057\u307e\u3059\u304b\uff1f")
        val alertDialog = alertDialogBuilder.create()
        alertDialog.show()
    }

    private fun readWordFile(fileName_: String = "word.txt"): MutableList<Word> {

        val fileName = File(filesDir, fileName_)
        var bList = mutableListOf<Word>()

        var name = ""
        // Even-indexed lines hold names and odd-indexed lines their file names; for lines "a",
        // "f1.wav", "b" only Word("a", "f1.wav") is returned, so a trailing name without a file
        // line is dropped.
        fileName.bufferedReader().readLines().forEachIndexed { index, line ->
            when(index%2){
                0 -> name = line
                1 -> bList.add(Word(name, line))
            }
        }
        return bList
    }

    fun writeWordFile(name: String, fname: String){
        val fl = File(filesDir, "word.txt")
        var list = readWordFile()

        // Only the first entry with the same name is replaced, which keeps each saved name mapped
        // to its newest file.
        val i = list.indexOfFirst { it.name == name }

        Log.i(LOG_TAG, "word name is $name.")
        Log.i(LOG_TAG, "word file is $fname.")
        if(i != -1){
            list[i] = Word(name, fname)
        }else{
            list.add(Word(name, fname))
        }

        // The file is rebuilt from the list with two lines per entry, such as "a\nf1.wav\n" for
        // Word("a", "f1.wav").
        fl.delete()
        fl.createNewFile()
        list.forEach{
            fl.appendText("${it.name}\n", phraseCharset)
            fl.appendText("${it.file}\n", phraseCharset)
        }
    }

    /**
     * Releasing both media objects once the screen is no longer visible frees the microphone and
     * the player.
     */
    override fun onStop() {
        super.onStop()
        recorder?.release()
        recorder = null
        player?.release()
        player = null
    }
}
