/*
 * Runs a switch-scanning word board: a cursor steps through the on-screen buttons on a timer, and
 * one key or scan-button press picks the highlighted button. initButton reads label/sound pairs
 * from button.txt, labels the buttons, loads their clips into soundPool and builds the ordered
 * `button` list, so it must run before any scan. `buttonType` runs parallel to `button`: 0 is
 * idle, 1 is the cursor and 2 is chosen. runnable calls scan() every `period` ms to move the
 * cursor. scanEvent posts scan(1) to mark the cursor's button chosen. The next timed scan() then
 * runs buttonClick on it and sets scanEnd, which stops the timer. buttonClick plays clips, appends
 * labels to scanLog for TextToSpeech, or opens other screens, and returning from any of them
 * recreates this activity.
 */
package com.midalia.VOCA

import android.content.Intent
import android.content.res.Configuration
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.speech.tts.TextToSpeech
import android.util.Log
import android.view.KeyEvent
import android.view.View
import android.widget.Button
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * SoundPool id of the effect clip that playSoundEff plays when readMode is 1; set by
     * initButton.
     */
    private var eff = 0
    /**
     * Every clip in this class is loaded into and played from this pool. It is built with one
     * stream at most, so starting a clip can cut off one still playing.
     */
    private lateinit var soundPool: SoundPool
    private lateinit var soundPoolB: SoundPool
    private var tts: TextToSpeech? = null
    /**
     * Index k holds the clip for the layout button with id button_k; buttonClick plays it on
     * selection. initButton overwrites entries 0 until j with SoundPool ids, so only those hold
     * loaded clips.
     */
    private var sound = mutableListOf(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18)
    /**
     * Clip played when the cursor lands on button_k in readMode 0. For recorded files it is the
     * same id as sound[k]; otherwise it comes from the resource named with a "_b" suffix.
     */
    private var soundB = mutableListOf(1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,16,17,18)
    /**
     * Cursor read-out clips for the control buttons, in this order: read, delete, change, up,
     * down. scan() indexes them by those ids.
     */
    private var soundEx = mutableListOf(1,2,3,4,5)

    /**
     * Main-looper handler, so scan() always changes views on the UI thread. A message with what 0
     * is the select request sent by scanEvent. The same handler also runs and cancels runnable.
     */
    private val handler:Handler = object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg: Message) {
            if (msg.what == 0) {
                scan(1)
            }
        }
    }

    /**
     * Scan timer body. scanStart posts it at once, it reposts itself every `period` ms, and it
     * stops itself in one of two ways: after a selection has fired, or once lap reaches lapLim.
     */
    private val runnable = object:Runnable {
        override fun run() {
            // scan() sets scanEnd right after it runs buttonClick. This run therefore ends the
            // cycle without scanning and clears scanc, so the next press starts a fresh scan from
            // the first button.
            if (scanEnd) {
                scanEnd = false
                handler.removeCallbacks(this)
                lap = 0
                scanc = false
            }
            else if (lap < lapLim || lapLim == -1) {
                // Reached while fewer than lapLim passes are done, or forever when lapLim is -1.
                // Each run moves the cursor one button, or fires a pending selection.
                Log.i("info","runnable be called.")
                scan()
                handler.postDelayed(this, period)
            }
            else
            {
                // The pass limit is used up. scan() left no cursor when lap reached lapLim, so the
                // timer stops and the counters reset for the next press.
                handler.removeCallbacks(this)
                lap = 0
                scanc = false
            }
        }
    }

    /**
     * Returning true marks every key-down as handled, so the default key-down handling does not
     * run for any key. Actions are taken in onKeyUp instead.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {

        return true
    }

    /**
     * Shuts down speech, cancels the scan timer and frees both sound pools. Both pools are
     * lateinit and are set in initButton from onCreate.
     */
    override fun onDestroy() {
        super.onDestroy()

        if(tts != null){
            tts!!.shutdown()
        }

        // The runnable must be removed before the pools are released; otherwise a pending run
        // could call scan() and play a clip on a released pool.
        handler.removeCallbacks(runnable)
        soundPool.release()
        soundPoolB.release()

        // Resets the scan flags so that a new scanEvent calls scanStart again.
        scanc = false
        lap = 0

        Log.d("debug","onDestroy()")
    }

    /**
     * Stops the timer and calls scan(2) to clear every highlight. Without this, a cursor or
     * pending selection would remain when the activity comes back.
     */
    override fun onPause() {
        super.onPause()

        handler.removeCallbacks(runnable)
        // Flag 2 sets all buttonType entries to 0 and restores normal backgrounds. It does not
        // call buttonClick.
        scan(2)

        scanc = false
        lap = 0

        Log.d("debug","onPause()")
    }

    /**
     * Each time window focus changes, focus is moved to imageButton3, in both normal and touch
     * mode.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        findViewById<ImageButton>(R.id.imageButton3).requestFocus()
        findViewById<ImageButton>(R.id.imageButton3).requestFocusFromTouch()
    }


    /**
     * Key-up is where switch input is acted on. Every key up is reported as handled, whether or
     * not it is in the list below.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val eventName = event.toString()
        Log.d("debug", "pressed $eventName")
        when (keyCode) {
            // Any of these keys (1, 3, D-pad center, space, Enter and the numpad 1, 3 and Enter)
            // acts like pressing the scan button.
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE,KeyEvent.KEYCODE_ENTER,KeyEvent.KEYCODE_NUMPAD_1,KeyEvent.KEYCODE_NUMPAD_3,KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                scanEvent()
                return true
            }
        }

        return true
    }

    /**
     * Builds the screen from saved state and then calls initButton. This also runs after
     * recreate() in onActivityResult, so returning from another screen reloads button.txt and the
     * sounds.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        setVolumeControlStream(AudioManager.STREAM_MUSIC)

        // Shows the scan period in seconds, for example 1000 ms is shown as "1.0".
        findViewById<TextView>(R.id.speedMeter).text = (period.toDouble()/1000).toString()

        // Picks the read-mode icon: 0 reads labels aloud, 1 plays the effect clip, and 2 has no
        // cue in scan().
        when (readMode) {
            0 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut1)
            }
            1 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut2)
            }
            2 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut3)
            }
        }
        // When scanType is false, the layout default icon is replaced with hanibut. initButton
        // then leaves change and the two speed buttons out of the scan order.
        if (!scanType) {
            findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanibut)
        }

        // The activity is its own init listener, so onInit runs once the engine is ready and sets
        // the language.
        tts = TextToSpeech(this,this)

        // Restores the sentence built so far. scanLog is stored before other screens are opened
        // and kept across recreate().
        findViewById<TextView>(R.id.scanText).text = scanLog

        initButton()
    }

    /**
     * Rebuilds everything scanning needs. It reads word pairs, labels the word buttons, builds
     * fresh sound pools, loads clips and collects the ordered `button` list. scanTypeChange calls
     * it again after releasing the old pools.
     */
    private fun initButton() {
        Log.d("debug","initButton()")

        var attr : AudioAttributes
        var spBuilder : SoundPool.Builder
        val space = findViewById<LinearLayout>(R.id.scanSpace)

        // button.txt holds alternating lines: a display label, then a sound name. The sound name
        // is either a raw resource name or a path under filesDir containing "voiceRecord".
        val fileB = File(filesDir, "button.txt")
        //読み取るファイルが存在しない場合ファイルを初期化
        if (!fileB.exists()) {
            // On first run, initFile writes the default 18 pairs so there is always something to
            // read.
            initFile()
        }


        //ファイルを読み取ってbuttonListに格納
        var tempName:String? = null
        // i counts lines. Even lines hold a label and odd lines hold the sound name for the label
        // just before.
        var i = 0
        // Cleared first so that a second initButton call does not add the same words twice.
        buttonList.clear()
        fileB.readLines().forEach { l ->
            when (i%2) {
                0 -> {
                    Log.i("log", "$l loaded.")
                    tempName = l
                }
                1 -> {
                    // A Word is made only when its sound line arrives. With an odd number of
                    // lines, the last label has no pair and is dropped.
                    buttonList.add(Word(tempName ?: "null", l))
                }
            }
            i++
        }


        //全Objectを取得
        val objects = if (resources.configuration.orientation != Configuration.ORIENTATION_LANDSCAPE) {
            // In portrait every leaf view under scanSpace_0 is a label slot, in layout order.
            val linearLayout1 = findViewById<LinearLayout>(R.id.scanSpace_0)
            readView(linearLayout1)
        }
        else {
            val linearLayout1 = findViewById<LinearLayout>(R.id.scanSpace_0)
            // In landscape the first and last leaf views are left out, so labels start at the
            // second view.
            readView(linearLayout1).drop(1).dropLast(1)
        }


        //Buttonそれぞれに通し番号とbuttonListのnameを割り当てる
        var j:Int = 0
        // j walks buttonList alongside the views. It also advances on non-Button views, so such a
        // view uses up one entry without showing it. After the loop, j equals the smaller of the
        // view count and the entry count.
        objects.forEach { v ->
            if (buttonList.getOrNull(j) == null) {
                // Returning from the lambda skips only this view. Once the entries run out, the
                // remaining views keep their layout text and j stops growing.
                return@forEach
            } else {
                if (v is Button) {
                    v.text = buttonList[j].name
                }
                j++
            }
        }

        // API 21 and up build the pool from AudioAttributes; older devices use the deprecated
        // constructor with the music stream.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                attr = AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                        .build()
                spBuilder = SoundPool.Builder()
                spBuilder.setAudioAttributes(attr)
                // At most one stream, so the cursor read-out and word clips never overlap.
                spBuilder.setMaxStreams(1)
                soundPool = spBuilder.build()
        } else {
            @Suppress("DEPRECATION")
            soundPool = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            attr = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            spBuilder = SoundPool.Builder()
            spBuilder.setAudioAttributes(attr)
            spBuilder.setMaxStreams(1)
            soundPoolB = spBuilder.build()
        } else {
            @Suppress("DEPRECATION")
            soundPoolB = SoundPool(1, AudioManager.STREAM_MUSIC, 0)
        }


        //読み込み上限（人語）
        if (j>butMax) {
            // Caps how many word clips are loaded. k below must stay within the 18 slots of sound
            // and soundB.
            j = butMax
        }

        // Loads clip k for entry k. The SoundPool ids land at the same index that buttonClick uses
        // for button_k.
        for (k in 0 until j) {

            val path = buttonList[k].file
            // A recorded file is loaded from app storage and used for both the selection clip and
            // the cursor read-out clip.
            if (path.contains("voiceRecord")) {
                sound[k] = soundPool.load("${filesDir.absolutePath}/$path", 1)
                soundB[k] = sound[k]
            } else {
                // Otherwise the name is a raw resource. For example "konnitiwa" loads
                // raw/konnitiwa for selection and raw/konnitiwa_b for the cursor read-out.
                val resId = resources.getIdentifier(path, "raw", packageName)
                val resIdB = resources.getIdentifier(path + "_b", "raw", packageName)
                Log.i("soundLoad",resId.toString())
                sound[k] = soundPool.load(this, resId, 1)
                soundB[k] = soundPool.load(this, resIdB, 1)
            }
            Log.i("soundLoad","sound[$k] in $path loaded")
        }

        // Loads the fixed control read-outs in the index order that scan() expects.
        soundEx[0] = soundPool.load(this,resources.getIdentifier("yomiage", "raw", packageName),1)
        soundEx[1] = soundPool.load(this,resources.getIdentifier("delete", "raw", packageName),1)
        soundEx[2] = soundPool.load(this,resources.getIdentifier("kirikae", "raw", packageName),1)
        soundEx[3] = soundPool.load(this,resources.getIdentifier("slow", "raw", packageName),1)
        soundEx[4] = soundPool.load(this,resources.getIdentifier("fast", "raw", packageName),1)
        eff = soundPool.load(this,resources.getIdentifier("se_maoudamashii_system35", "raw", packageName),1)

        //再読み込み時に全ボタンの背景をリセット
        button.forEach { btn ->
            val id = resources.getResourceEntryName(btn.id)

            // Background mapping used everywhere in this class. An id containing "up" gets
            // cursor_up in landscape and cursor_right in portrait; any other cursor id gets
            // cursor_down or cursor_left. Non-cursor buttons get scan_button_style.
            if (id.contains("cursor")) {
                if (id.contains("up")) {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        btn.setBackgroundResource(R.drawable.cursor_up)
                    } else {
                        btn.setBackgroundResource(R.drawable.cursor_right)
                    }
                } else {
                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        btn.setBackgroundResource(R.drawable.cursor_down)
                    } else {
                        btn.setBackgroundResource(R.drawable.cursor_left)
                    }
                }
            } else {
                btn.setBackgroundResource(R.drawable.scan_button_style)
            }
        }

        // Clearing buttonType drops any cursor or selection. The next scan() pads it back with
        // zeros up to butNum.
        buttonType.clear()
        button.clear()

        // butNum is the last valid index into `button`, not a count. It stays -1 when scanSpace
        // has no Buttons, and scan() then stops the timer.
        butNum = -1
        // Scan order is the depth-first order of Buttons under scanSpace.
        readView(space).forEach { v ->
            if (v is Button) {
                butNum++
                button.add(v)
            }
        }

        // With scanType false, change and the two speed buttons are left out of the scan order and
        // butNum is lowered by 3 to match.
        if (!scanType) {
            button = (button - findViewById<Button>(R.id.change)) as MutableList<Button>
            button = (button - findViewById<Button>(R.id.cursor_up)) as MutableList<Button>
            button = (button - findViewById<Button>(R.id.cursor_down)) as MutableList<Button>
            butNum-=3
        }
    }

    /**
     * One scan step, driven by runnable or handler. Flag 2 resets all highlights. Otherwise a
     * pending chosen button (type 2) is fired and cleared first. If there is no cursor, it goes to
     * button 0. Flag 0 moves the cursor one step and wraps at the end. Flag 1 marks the cursor's
     * button as chosen.
     */
    fun scan(flag:Int=0) {
        Log.d("debug","scan()")
        // Index of the current cursor, or -1 if there is none. It is read before padding, which
        // only appends zeros and cannot change it.
        val n = buttonType.indexOf(1)

        // No scannable buttons, so the timer is cancelled instead of indexing an empty list.
        if (butNum==-1) {
            Log.e("404","button is not found.")
            handler.removeCallbacks(runnable)
        }
        else {
            // Pads buttonType so that indexes 0..butNum exist. For example, after initButton
            // clears it with butNum 20, this adds 21 zeros.
            while (buttonType.size<=butNum) {
                buttonType.add(0)
            }


            // Reset from onPause: every button goes back to idle, and no click is fired.
            if (flag==2) {
                Log.d("debug","Reset")
                for (i in 0..butNum) {
                    buttonType[i] = 0
                    val id = resources.getResourceEntryName(button[i].id)

                    if (id.contains("cursor")) {
                        if (id.contains("up")) {
                            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                button[i].setBackgroundResource(R.drawable.cursor_up)
                            } else {
                                button[i].setBackgroundResource(R.drawable.cursor_right)
                            }
                        } else {
                            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                button[i].setBackgroundResource(R.drawable.cursor_down)
                            } else {
                                button[i].setBackgroundResource(R.drawable.cursor_left)
                            }
                        }
                    } else {
                        button[i].setBackgroundResource(R.drawable.scan_button_style)
                    }
                }
            }else {
                // A button chosen on an earlier press is acted on here, one period after scanEvent
                // restarted the timer.
                if (buttonType.indexOf(2)!=-1) {
                    // Set before the click so that runnable's next run ends the cycle rather than
                    // scanning again.
                    scanEnd = true
                    val chosen = button[buttonType.indexOf(2)]
                    val name = resources.getResourceEntryName(chosen.id)
                    Log.i("call","Call $name function")
                    // Runs the chosen button's action as if it were tapped.
                    buttonClick(chosen)
                    Log.i("Init","Set all button type '0'")
                    // Clears every highlight and type, so the next press starts the cursor at
                    // button 0.
                    for (i in 0..butNum) {
                        val id = resources.getResourceEntryName(button[i].id)

                        if (id.contains("cursor")) {
                            if (id.contains("up")) {
                                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    button[i].setBackgroundResource(R.drawable.cursor_up)
                                } else {
                                    button[i].setBackgroundResource(R.drawable.cursor_right)
                                }
                            } else {
                                if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                    button[i].setBackgroundResource(R.drawable.cursor_down)
                                } else {
                                    button[i].setBackgroundResource(R.drawable.cursor_left)
                                }
                            }
                        } else {
                            button[i].setBackgroundResource(R.drawable.scan_button_style)
                        }
                        buttonType[i] = 0
                    }
                }
                else {
                    //カーソルが見つからないとき
                    if (buttonType.indexOf(1)==-1) {
                        // Start of a scan: the first button in scan order gets the cursor.
                        Log.i("Init","Cursor not found.Set button type '1'")
                        button[0].setBackgroundResource(R.drawable.scan_cursor_style)
                        buttonType[0] = 1
                        //読み上げ
                        if (readMode == 0) {
                            // Read-out by id. The control names are checked first. The numbers are
                            // checked from 17 down to 0 because ids contain their digits as
                            // substrings. For example, button_12 also contains "1" and "2", so
                            // "12" has to match before "1" or "2" is tried. A matching id with
                            // index k plays soundB[k].
                            val id = resources.getResourceEntryName(button[0].id)
                            if (id.contains("read")) {
                                soundPool.play(soundEx[0], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("delete")) {
                                soundPool.play(soundEx[1], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("change")) {
                                soundPool.play(soundEx[2], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("up")) {
                                soundPool.play(soundEx[3], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("down")) {
                                soundPool.play(soundEx[4], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("17")) {
                                soundPool.play(soundB[17], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("16")) {
                                soundPool.play(soundB[16], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("15")) {
                                soundPool.play(soundB[15], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("14")) {
                                soundPool.play(soundB[14], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("13")) {
                                soundPool.play(soundB[13], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("12")) {
                                soundPool.play(soundB[12], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("11")) {
                                soundPool.play(soundB[11], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("10")) {
                                soundPool.play(soundB[10], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("9")) {
                                soundPool.play(soundB[9], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("8")) {
                                soundPool.play(soundB[8], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("7")) {
                                soundPool.play(soundB[7], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("6")) {
                                soundPool.play(soundB[6], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("5")) {
                                soundPool.play(soundB[5], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("4")) {
                                soundPool.play(soundB[4], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("3")) {
                                soundPool.play(soundB[3], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("2")) {
                                soundPool.play(soundB[2], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("1")) {
                                soundPool.play(soundB[1], volume, volume, 0, 0, 1.0f)
                            }
                            else if (id.contains("0")) {
                                soundPool.play(soundB[0], volume, volume, 0, 0, 1.0f)
                            }
                        } else if (readMode == 1) {
                            // Mode 1 gives a short effect cue instead of the word. Mode 2 plays
                            // nothing.
                            playSoundEff()
                        }
                    }
                    else {
                        // Timer step: clears the cursor at n, then moves it to n+1 or wraps to the
                        // first button.
                        if (flag==0) {
                            val id = resources.getResourceEntryName(button[n].id)
                            Log.i("AutoScan", "$id type changed.")

                            if (id.contains("cursor")) {
                                if (id.contains("up")) {
                                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        button[n].setBackgroundResource(R.drawable.cursor_up)
                                    } else {
                                        button[n].setBackgroundResource(R.drawable.cursor_right)
                                    }
                                } else {
                                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        button[n].setBackgroundResource(R.drawable.cursor_down)
                                    } else {
                                        button[n].setBackgroundResource(R.drawable.cursor_left)
                                    }
                                }
                            } else {
                                button[n].setBackgroundResource(R.drawable.scan_button_style)
                            }
                            // The old position goes back to idle before the next one is marked, so
                            // only one entry is 1.
                            buttonType[n]=0

                            // Example with butNum 5: the cursor at 3 moves to 4, but the cursor at
                            // 5 reaches the wrap-around branch.
                            if (n+1<=butNum) {
                                val b = n + 1
                                val id = resources.getResourceEntryName(button[b].id)
                                Log.i("AutoScan", "$id type changed.")
                                if (id.contains("cursor")) {
                                    if (id.contains("up")) {
                                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            // Cursor buttons use their _state1 drawables to show
                                            // the highlight. Other buttons use scan_cursor_style.
                                            button[b].setBackgroundResource(R.drawable.cursor_up_state1)
                                        } else {
                                            button[b].setBackgroundResource(R.drawable.cursor_right_state1)
                                        }
                                    } else {
                                        if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                            button[b].setBackgroundResource(R.drawable.cursor_down_state1)
                                        } else {
                                            button[b].setBackgroundResource(R.drawable.cursor_left_state1)
                                        }
                                    }
                                } else {
                                    button[b].setBackgroundResource(R.drawable.scan_cursor_style)
                                }
                                // Marks the new cursor, which a press will pick.
                                buttonType[b]=1
                                //yomiage
                                if (readMode == 0) {
                                    // Same read-out lookup as when the cursor is first placed,
                                    // applied to the button the cursor just reached.
                                    val idre = resources.getResourceEntryName(button[b].id)
                                    if (idre.contains("read")) {
                                        soundPool.play(soundEx[0], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("delete")) {
                                        soundPool.play(soundEx[1], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("change")) {
                                        soundPool.play(soundEx[2], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("up")) {
                                        soundPool.play(soundEx[3], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("down")) {
                                        soundPool.play(soundEx[4], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("17")) {
                                        soundPool.play(soundB[17], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("16")) {
                                        soundPool.play(soundB[16], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("15")) {
                                        soundPool.play(soundB[15], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("14")) {
                                        soundPool.play(soundB[14], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("13")) {
                                        soundPool.play(soundB[13], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("12")) {
                                        soundPool.play(soundB[12], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("11")) {
                                        soundPool.play(soundB[11], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("10")) {
                                        soundPool.play(soundB[10], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("9")) {
                                        soundPool.play(soundB[9], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("8")) {
                                        soundPool.play(soundB[8], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("7")) {
                                        soundPool.play(soundB[7], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("6")) {
                                        soundPool.play(soundB[6], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("5")) {
                                        soundPool.play(soundB[5], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("4")) {
                                        soundPool.play(soundB[4], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("3")) {
                                        soundPool.play(soundB[3], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("2")) {
                                        soundPool.play(soundB[2], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("1")) {
                                        soundPool.play(soundB[1], volume, volume, 0, 0, 1.0f)
                                    }
                                    else if (idre.contains("0")) {
                                        soundPool.play(soundB[0], volume, volume, 0, 0, 1.0f)
                                    }
                                }
                                else if (readMode == 1) {
                                    playSoundEff()
                                }
                            }
                            else {
                                // A full pass over all buttons has ended. lap counts passes, and
                                // lapLim -1 means no limit.
                                lap++
                                if (lap>=lapLim&&lapLim!=-1) {
                                    // The limit is reached, so no cursor is placed. For example,
                                    // with lapLim 2 the second wrap leaves lap at 2, and
                                    // runnable's next run stops the timer.
                                    Log.i("AutoScan","handler stop")
                                }
                                else {
                                    // Otherwise the cursor starts the next pass at button 0 and
                                    // announces it.
                                    val idre = resources.getResourceEntryName(button[0].id)
                                    Log.i("AutoScan", "$idre type changed.")
                                    button[0].setBackgroundResource(R.drawable.scan_cursor_style)
                                    buttonType[0] = 1
                                    //読み上げ
                                    if (readMode == 0) {
                                        if (idre.contains("read")) {
                                            soundPool.play(soundEx[0], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("delete")) {
                                            soundPool.play(soundEx[1], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("change")) {
                                            soundPool.play(soundEx[2], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("up")) {
                                            soundPool.play(soundEx[3], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("down")) {
                                            soundPool.play(soundEx[4], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("17")) {
                                            soundPool.play(soundB[17], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("16")) {
                                            soundPool.play(soundB[16], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("15")) {
                                            soundPool.play(soundB[15], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("14")) {
                                            soundPool.play(soundB[14], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("13")) {
                                            soundPool.play(soundB[13], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("12")) {
                                            soundPool.play(soundB[12], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("11")) {
                                            soundPool.play(soundB[11], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("10")) {
                                            soundPool.play(soundB[10], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("9")) {
                                            soundPool.play(soundB[9], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("8")) {
                                            soundPool.play(soundB[8], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("7")) {
                                            soundPool.play(soundB[7], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("6")) {
                                            soundPool.play(soundB[6], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("5")) {
                                            soundPool.play(soundB[5], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("4")) {
                                            soundPool.play(soundB[4], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("3")) {
                                            soundPool.play(soundB[3], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("2")) {
                                            soundPool.play(soundB[2], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("1")) {
                                            soundPool.play(soundB[1], volume, volume, 0, 0, 1.0f)
                                        }
                                        else if (idre.contains("0")) {
                                            soundPool.play(soundB[0], volume, volume, 0, 0, 1.0f)
                                        }
                                    } else if (readMode == 1) {
                                        playSoundEff()
                                    }
                                }
                            }
                        } else if (flag==1) {
                            // Select request from scanEvent: the cursor's button becomes chosen.
                            // The click fires on the next timer step.
                            val id = resources.getResourceEntryName(button[n].id)
                            Log.i("AutoScan", "Button $id selected.")

                            if (id.contains("cursor")) {
                                if (id.contains("up")) {
                                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        // Cursor buttons use _state2 drawables for the chosen
                                        // look; others use scan_cursor_choicedstyle.
                                        button[n].setBackgroundResource(R.drawable.cursor_up_state2)
                                    } else {
                                        button[n].setBackgroundResource(R.drawable.cursor_right_state2)
                                    }
                                } else {
                                    if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                                        button[n].setBackgroundResource(R.drawable.cursor_down_state2)
                                    } else {
                                        button[n].setBackgroundResource(R.drawable.cursor_left_state2)
                                    }
                                }
                            } else {
                                button[n].setBackgroundResource(R.drawable.scan_cursor_choicedstyle)
                            }
                            // Type 2 is what the next scan() call looks for to run buttonClick.
                            // The cursor marker is replaced, so indexOf(1) becomes -1.
                            buttonType[n]=2
                            // Restarts the pass count after a choice.
                            lap = 0
                        }
                    }

                }
            }
        }

    }

    /**
     * Posts runnable at once, so the first scan step runs without waiting a full period.
     */
    private fun scanStart() {
        Log.i("info","AutoScan started.")
        handler.post(runnable)
    }

    private fun scanStop() {
        Log.i("info","AutoScan stopped.")
        handler.removeCallbacks(runnable)
    }

    /**
     * Cancels the pending run and waits a full period. This gives the user time to see the chosen
     * highlight before the click fires.
     */
    private fun scanRestart() {
        Log.i("info","AutoScan restarted.")
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, period)
    }


    /**
     * Handles both taps and scan selections. Control ids are passed to their own handlers and
     * return early. Word buttons add their label to the sentence and play sound[k].
     */
    fun buttonClick(view: View) {
        Log.d("debug","buttonClick()")
        var speak=""

        val viewId = resources.getResourceEntryName(view.id)
        // These ids match the resource entry names of the control buttons. Any other id is treated
        // as a word button below.
        when (viewId) {
            "read" -> {
                readButtonClick(view)
                return
            }
            "setting" -> {
                settingButtonClick(view)
                return
            }
            "delete" -> {
                deleteButtonClick(view)
                return
            }
            "change" -> {
                changeButtonClick(view)
                return
            }
            //record
            "record" -> {
                recordButtonClick(view)
                return
            }
            "cursor_up" -> {
                upCursorClick(view)
                return
            }
            "cursor_down" -> {
                downCursorClick(view)
                return
            }
        }
        // Only Buttons carry a label, so another view type adds an empty string.
        if (view is Button) {
            speak = view.text.toString()
        }

        Log.i("soundPlay", "viewId is $viewId")
        // Appends the label plus a space and saves the result into scanLog in one step. For
        // example, "はい " followed by ありがとう gives "はい ありがとう ".
        findViewById<TextView>(R.id.scanText).text = (scanLog + speak + " ").also{scanLog = it}

        // button_k plays sound[k]. k must be below the number of clips initButton loaded for the
        // clip to be a loaded one.
        when (viewId) {
            "button_0" -> {
                Log.i("soundPlay", buttonList[0].name + " Played")
                soundPool.play(sound[0], volume, volume, 0, 0, 1.0f)
            }
            "button_1" -> {
                Log.i("soundPlay", buttonList[1].name + " Played")
                soundPool.play(sound[1], volume, volume, 0, 0, 1.0f)
            }
            "button_2" -> {
                Log.i("soundPlay", buttonList[2].name + " Played")
                soundPool.play(sound[2], volume, volume, 0, 0, 1.0f)
            }
            "button_3" -> {
                Log.i("soundPlay", buttonList[3].name + " Played")
                soundPool.play(sound[3], volume, volume, 0, 0, 1.0f)
            }
            "button_4" -> {
                Log.i("soundPlay", buttonList[4].name + " Played")
                soundPool.play(sound[4], volume, volume, 0, 0, 1.0f)
            }
            "button_5" -> {
                Log.i("soundPlay", buttonList[5].name + " Played")
                soundPool.play(sound[5], volume, volume, 0, 0, 1.0f)
            }
            "button_6" -> {
                Log.i("soundPlay", buttonList[6].name + " Played")
                soundPool.play(sound[6], volume, volume, 0, 0, 1.0f)
            }
            "button_7" -> {
                Log.i("soundPlay", buttonList[7].name + " Played")
                soundPool.play(sound[7], volume, volume, 0, 0, 1.0f)
            }
            "button_8" -> {
                Log.i("soundPlay", buttonList[8].name + " Played")
                soundPool.play(sound[8], volume, volume, 0, 0, 1.0f)
            }
            "button_9" -> {
                Log.i("soundPlay", buttonList[9].name + " Played")
                soundPool.play(sound[9], volume, volume, 0, 0, 1.0f)
            }
            "button_10" -> {
                Log.i("soundPlay", buttonList[10].name + " Played")
                soundPool.play(sound[10], volume, volume, 0, 0, 1.0f)
            }
            "button_11" -> {
                Log.i("soundPlay", buttonList[11].name + " Played")
                soundPool.play(sound[11], volume, volume, 0, 0, 1.0f)
            }
            "button_12" -> {
                Log.i("soundPlay", buttonList[12].name + " Played")
                soundPool.play(sound[12], volume, volume, 0, 0, 1.0f)
            }
            "button_13" -> {
                Log.i("soundPlay", buttonList[13].name + " Played")
                soundPool.play(sound[13], volume, volume, 0, 0, 1.0f)
            }
            "button_14" -> {
                Log.i("soundPlay", buttonList[14].name + " Played")
                soundPool.play(sound[14], volume, volume, 0, 0, 1.0f)
            }
            "button_15" -> {
                Log.i("soundPlay", buttonList[15].name + " Played")
                soundPool.play(sound[15], volume, volume, 0, 0, 1.0f)
            }
            "button_16" -> {
                Log.i("soundPlay", buttonList[16].name + " Played")
                soundPool.play(sound[16], volume, volume, 0, 0, 1.0f)
            }
            "button_17" -> {
                Log.i("soundPlay", buttonList[17].name + " Played")
                soundPool.play(sound[17], volume, volume, 0, 0, 1.0f)
            }
        }
    }

    /**
     * Saves the sentence and stops speech before opening SoundRecorder. onActivityResult then
     * recreates this screen, which builds a new TextToSpeech.
     */
    fun recordButtonClick(view: View) {
        scanLog = findViewById<TextView>(R.id.scanText).text.toString()
        if (tts != null) {
            tts!!.shutdown()
        }
        // The request code is not checked in onActivityResult; any result triggers the rebuild.
        val intent = Intent(this, SoundRecorder::class.java)
        startActivityForResult(intent, 1) //startActivityForResultは値を返してくれるintentです。
    }

    /**
     * Same hand-off as recordButtonClick, but it opens SettingScene.
     */
    fun settingButtonClick(view: View) {
        scanLog = findViewById<TextView>(R.id.scanText).text.toString()
        if (tts != null) {
            tts!!.shutdown()
        }
        val intent = Intent(this, SettingScene::class.java)
        startActivityForResult(intent, 1) //startActivityForResultは値を返してくれるintentです。
    }

    /**
     * Speaks the whole sentence built so far.
     */
    fun readButtonClick(view: View) {
        startSpeak(scanLog, true)
    }

    /**
     * Empties the sentence both in memory and on screen.
     */
    fun deleteButtonClick(view: View) {
        scanLog = ""
        findViewById<TextView>(R.id.scanText).text = scanLog
    }

    /**
     * Same hand-off as recordButtonClick, but it opens MainActivity50.
     */
    fun changeButtonClick(view: View) {
        scanLog = findViewById<TextView>(R.id.scanText).text.toString()
        if (tts != null) {
            tts!!.shutdown()
        }
        val intent = Intent(this, MainActivity50::class.java)
        startActivityForResult(intent, 1) //startActivityForResultは値を返してくれるintentです。
    }

    /**
     * Shortens the period by 200 ms, which makes scanning faster. For example, 400 becomes 200,
     * and 200 stays 200.
     */
    fun downCursorClick(view: View) {
        if (period>200) {
            period -= 200
        }
        findViewById<TextView>(R.id.speedMeter).text=(period.toDouble()/1000).toString()
    }

    /**
     * Lengthens the period by 200 ms, which makes scanning slower. For example, 1800 becomes 2000,
     * and 2000 stays 2000.
     */
    fun upCursorClick(view: View) {
        if (period<2000) {
            period += 200
        }
        findViewById<TextView>(R.id.speedMeter).text=(period.toDouble()/1000).toString()
    }


    /**
     * Click handler for the scan button; it does the same as a switch key.
     */
    fun scanButtonClick(view: View) {
        scanEvent()
    }

    /**
     * The first press starts the timer. A press while a cursor is showing selects that button:
     * scan(1) runs through the handler, then the timer is restarted so the click fires after one
     * full period.
     */
    private fun scanEvent() {
        // scanc guards against posting runnable twice, which would make the scan steps run at
        // double speed.
        if (!scanc) {
            scanEnd = false
            scanStart()
            scanc = true
        }

        // On the very first press no cursor exists yet, so only the timer starts.
        if (buttonType.indexOf(1)!=-1) {
            handler.sendEmptyMessage(0)
            scanRestart()
        }
    }

    /**
     * Plays the effect at 30% of the current volume.
     */
    private fun playSoundEff() {
        soundPool.play(eff, volume * 0.3f, volume * 0.3f, 0, 0, 1.0f)
    }

    /**
     * Flattens nested LinearLayouts depth-first into their leaf views, in layout order. Any other
     * ViewGroup is added as a single view and its children are not visited.
     */
    private fun readView(space: LinearLayout): MutableList<View> {

        val result = mutableListOf<View>()
        for (i in 0 until space.childCount) {
            val v = space.getChildAt(i)
            // Nested rows are flattened so that their buttons follow on in the same sequence.
            if (v is LinearLayout) {
                result.addAll(readView(v))
            } else {
                result.add(v)
            }
        }
        return result
    }

    /**
     * Returning from any launched screen rebuilds this activity. onCreate then reloads button.txt,
     * sounds and scanLog. Transitions are turned off on both sides of recreate().
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        overridePendingTransition(0, 0)
        recreate()
        overridePendingTransition(0, 0)
    }

    /**
     * Writes the default 18 label/sound-name pairs, as 36 lines, each ending in a newline. The
     * sound names are raw resource names, so initButton loads, for example, raw/konnitiwa and
     * raw/konnitiwa_b.
     */
    private fun initFile() {
        val text =
                "こんにちは" + '\n' +
                "konnitiwa" + '\n' +
                "お腹がすいた" + '\n' +
                "onakasuita" + '\n' +
                "こっちに来て" + '\n' +
                "come" + '\n' +
                "ありがとう" + '\n' +
                "thanks" + '\n' +
                "はい" + '\n' +
                "yes" + '\n' +
                "いいえ" + '\n' +
                "no" + '\n' +
                "あつい" + '\n' +
                "hot" + '\n' +
                "さむい" + '\n' +
                "cold" + '\n' +
                "くるしい" + '\n' +
                "kurusii" + '\n' +
                "ベッド" + '\n' +
                "bed" + '\n' +
                "体" + '\n' +
                "body" + '\n' +
                "文字盤" + '\n' +
                "moziban" + '\n' +
                "トイレ"+ '\n' +
                "toilet" + '\n' +
                "吸引"+ '\n' +
                "kyuuin" + '\n' +
                "テレビ"+ '\n' +
                "tv" + '\n' +
                "上げて"+ '\n' +
                "up" + '\n' +
                "下げて"+ '\n' +
                "down" + '\n' +
                "向きを変えて"+ '\n' +
                "change" + '\n'
        // The same default text goes to both button.txt and word.txt.
        File(filesDir, "button.txt").writeText(text)
        File(filesDir, "word.txt").writeText(text)
    }

    /**
     * Cycles readMode 0 → 1 → 2 → 0 and updates the icon. scan() reads the new mode on its next
     * step.
     */
    fun readTypeChange(view: View) {
        if (readMode < 2) {
            readMode++
        }
        else {
            readMode = 0
        }
        Log.i("change", "readMode = $readMode.")

        when (readMode) {
            0 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut1)

            }
            1 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut2)

            }
            2 -> {
                findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut3)

            }
        }
    }
    /**
     * Toggles whether change and the speed buttons are scanned. It then rebuilds everything, so
     * the scan order and butNum match the new mode.
     */
    fun scanTypeChange(view: View) {
        scanType = !scanType
        Log.i("log","scanType = $scanType")

        if (scanType) {
            findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanikino)
        } else {
            findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanibut)
        }

        // Both pools are released first because initButton builds new ones and reloads every clip.
        soundPool.release()
        soundPoolB.release()
        initButton()
    }


    /**
     * QUEUE_FLUSH drops any speech still queued, so only the latest sentence is spoken.
     */
    private fun startSpeak(text: String,isFlash: Boolean) {

        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            val params = Bundle()
            // On API 21 and up, speech volume is 40% of the app volume.
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (0.4*volume).toFloat())
            tts?.speak(text,TextToSpeech.QUEUE_FLUSH, params,"utteranceId")
        } else {
            // The older API only takes an utterance id; no volume is set on this path.
            val params = HashMap<String, String>()
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "tts"
            tts?.speak(text,TextToSpeech.QUEUE_FLUSH, params)
        }

    }

    /**
     * Called once the engine started in onCreate is ready.
     */
    override fun onInit(status: Int) {
        if(status == TextToSpeech.SUCCESS){
            // 言語設定
            val language = Locale.JAPAN
            if (tts != null) {
                // LANG_AVAILABLE and above mean the language is available, with or without the
                // country or variant. Otherwise the engine's default language is kept.
                if(tts!!.isLanguageAvailable(language) >= TextToSpeech.LANG_AVAILABLE){
                    tts!!.language = language
                }
            }
        }
    }

}
