/*
 * Runs a single-switch scanning keyboard. A runnable on the main looper moves a highlight through
 * the buttons and layouts of a scan area, and a key press or the scan button selects the
 * highlighted item. Picking a layout narrows the scan to that layout's children. Picking a button
 * either appends its character to a text line and speaks it through TextToSpeech, or runs a
 * command such as delete, speed change or leaving the screen. The highlight state lives in
 * buttonType, a list parallel to scan (0 idle, 1 highlighted, 2 selected), and initScan must
 * rebuild scan and butNum before scan() can step through them; scanc and scanEnd track whether the
 * timer runs and whether it must stop on its next tick.
 */
package com.midalia.VOCA

import android.annotation.SuppressLint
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

import java.util.Locale

/**
 * Implements OnInitListener so that the TextToSpeech created in onCreate reports back to onInit,
 * where the Japanese locale is applied.
 */
class MainActivity50 : AppCompatActivity(), TextToSpeech.OnInitListener {
    /**
     * Null until onCreate runs; shut down both in changeButtonClick and in onDestroy.
     */
    private var tts : TextToSpeech? = null

    /**
     * Serves as both the scan timer and a message queue. Message 0 performs a selection through
     * scan(1), so a switch press is handled in queue order with the timer ticks instead of inside
     * the key callback.
     */
    private val handler : Handler =  @SuppressLint("HandlerLeak") object : Handler(Looper.getMainLooper()) {
        override fun handleMessage(msg : Message) {
            when(msg.what) {
                0 -> scan(1)
            }
        }
    }

    /**
     * Each tick advances the highlight one step and reposts itself period milliseconds later, so
     * period is the dwell time on each item.
     */
    private val runnable : Runnable = object : Runnable {
        override fun run() {
            // buttonClick sets scanEnd for commands and character buttons. Clearing scanc here
            // makes the next scanEvent start a fresh timer, and initScan restores the full,
            // unhighlighted scan list.
            if(scanEnd) {
                scanEnd = false
                handler.removeCallbacks(this)
                lap = 0
                scanc = false
                initScan()
                return
            }
            // Ticks continue only while lap is below lapLim and lapLim is not -1. For example,
            // with lapLim 2, scan() raises lap to 2 at the end of the second pass and leaves
            // nothing highlighted, so the following tick lands in the else branch and stops.
            if (lap < lapLim && lapLim != -1) {
                Log.i("info", "runnable be called.")
                scan()
                handler.postDelayed(this, period)
            }
            else {
                handler.removeCallbacks(this)
                lap = 0
                initScan()
                scanc = false
            }
        }
    }

    /**
     * The pending runnable is removed so that no tick touches views after destruction.
     * soundPool.release invalidates the sound id held in eff.
     */
    override fun onDestroy() {
        super.onDestroy()
        //ハンドラ停止
        handler.removeCallbacks(runnable)
        scanc = false
        lap = 0
        //TTSの終了
        if (tts != null) {
            tts!!.shutdown()
        }
        soundPool.release()
        Log.d("debug", "onDestroy()")
    }

    /**
     * scan(2) clears every highlight and rebuilds the list from the whole scan area, so returning
     * from another screen starts unhighlighted with the timer stopped; the next switch press
     * restarts it.
     */
    override fun onPause() {
        super.onPause()
        //ハンドラ停止
        handler.removeCallbacks(runnable)
        //スキャンフラグを終了方向に設定
        scan(2)
        scanc = false
        lap = 0
        Log.d("debug", "onPause()")
    }

    /**
     * Runs on both gain and loss of window focus, and each time it moves focus to imageButton3.
     */
    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // imageButtonを設定
        findViewById<ImageButton>(R.id.imageButton3).requestFocus()
        findViewById<ImageButton>(R.id.imageButton3).requestFocusFromTouch()
    }

    /**
     * Any of the listed keys acts as the single switch. Returning true for every key code consumes
     * all key-up events, listed or not.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        val eventName = event.toString()
        Log.d("debug", "pressed $eventName")
        when(keyCode) {
            KeyEvent.KEYCODE_1, KeyEvent.KEYCODE_3, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_SPACE,
            KeyEvent.KEYCODE_ENTER, KeyEvent.KEYCODE_NUMPAD_1, KeyEvent.KEYCODE_NUMPAD_3, KeyEvent.KEYCODE_NUMPAD_ENTER -> {
                scanEvent()
            }
        }
        return true
    }
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        //レイアウトファイルと紐付け
        setContentView(R.layout.activity_main_50)
        // Ties the activity's volume control to the music stream, the same stream the pre-Lollipop
        // SoundPool plays on.
        volumeControlStream = AudioManager.STREAM_MUSIC

        val speedMeter = findViewById<TextView>(R.id.speedMeter)
        // period is in milliseconds and is shown in seconds; for example, 1000 is displayed as
        // 1.0.
        speedMeter.text = (period.toDouble() / 1000).toString()

        // readMode 0 speaks a highlighted button's text, 0 and 1 play the effect sound, and 2
        // stays silent except for the speed words spoken when a pass wraps around.
        when (readMode) {
            0 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut1)
            1 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut2)
            2 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut3)
        }
        // scanType false means narrow scanning, in which initScan also drops the change and speed
        // items.
        if (!scanType) findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanibut)
        //TTSの初期化
        tts = TextToSpeech(this, this)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val audioAttributes =  AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
            // A single stream means a new effect sound cuts off one that is still playing.
            soundPool = SoundPool.Builder().setAudioAttributes(audioAttributes).setMaxStreams(1).build()
        } else {
            soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        }

        // The sound is looked up by resource name. The id returned by load is kept in eff for
        // playSoundEff.
        val resourceIdSample = resources.getIdentifier("se_maoudamashii_system35", "raw", packageName)
        eff = soundPool.load(this, resourceIdSample, 1)
        val scanText = findViewById<TextView>(R.id.scanText)
        // Every text-changing method writes scanLog first and then mirrors it into scanText, so
        // this shows the text as it stood when the activity was last used.
        scanText.text = scanLog
        initScan()
    }

    //スキャンの初期化
    private fun initScan(scanSpace: LinearLayout = findViewById<LinearLayout>(R.id.scanSpace)) {
        // The default argument re-reads scanSpace on every call. Passing a nested LinearLayout
        // instead makes that layout's direct children the whole scan list.
        Log.d("debug", "initScan()")
        //スキャンボタンを削除
        for(v : View in scan) {
            // Restores the normal background of every item from the previous list before that list
            // is discarded, so no highlight survives the rebuild. Cursor views are recognised by
            // "cursor" in their resource name: an "up" view shows an up arrow in landscape and a
            // right arrow in portrait, and any other cursor view shows down or left.
            val s = resources.getResourceEntryName(v.id)
            if(s.contains("cursor")) {
                if(s.contains("up")) {
                    if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) v.setBackgroundResource(R.drawable.cursor_up)
                    else v.setBackgroundResource(R.drawable.cursor_right)
                }else {
                    if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) v.setBackgroundResource(R.drawable.cursor_down)
                    else v.setBackgroundResource(R.drawable.cursor_left)
                }
            }
            else if(v is Button) v.setBackgroundResource(R.drawable.scan_button_style)
            else v.setBackgroundResource(R.drawable.scan_space)
        }
        // butNum holds the last valid index, not a count, and -1 means empty; five collected
        // children give butNum 4. buttonType is left empty here and is padded later by scan().
        buttonType.clear()
        scan.clear()
        butNum = -1
        //スキャンしたいボタン一覧を生成
        for (v: View in readViewL(scanSpace)) {
            // Only direct Buttons and LinearLayouts are collected. An ImageButton is not a Button,
            // so image buttons, plain TextViews and other views are never scanned.
            val s= resources.getResourceEntryName(v.id)
            if (v is Button || v is LinearLayout) {
                Log.i("info", "scan pushed for $s")
                scan.add(v)
                butNum++
            }
        }
        // In narrow mode, change and speed are taken out of the list, and each removal lowers
        // butNum by one to keep it the last index.
        if(!scanType) {
            if(scan.indexOf(findViewById<Button>(R.id.change)) != -1) {
                Log.i("init", "decrease")
                scan = (scan - findViewById<Button>(R.id.change)) as MutableList<View>
                butNum--
            }
            if(scan.indexOf(findViewById<LinearLayout>(R.id.speed)) != -1) {
                Log.i("init", "decrease")
                scan = (scan - findViewById<LinearLayout>(R.id.speed)) as MutableList<View>
                butNum--
            }
        }
    }

    //スキャン処理 flag=0で次へ移動, flag=1で選択, flag=2で終了
    private fun scan(flag: Int = 0) {
        Log.d("debug", "scan()")
        // ci is the index of the highlighted item, or -1 when none is highlighted. Reading it
        // before the padding below is harmless because padding only appends zeros.
        val ci = buttonType.indexOf(1)
        // An empty scan list makes every flag a no-op.
        if (butNum == -1) {
            Log.e("404", "button is not found.")
            return
        }
        // Grows buttonType to butNum + 1 zeros after initScan has cleared it; for example, butNum
        // 4 gives five entries.
        while(buttonType.size <= butNum) {
            Log.i("scan", "Type log add")
            buttonType.add(0)
        }


        // Flag 2 clears every state and highlight, then rebuilds from the full scanSpace, so any
        // narrowed range is dropped.
        if (flag == 2) {
            if(butNum >= 0) {
                for (i in 0..butNum) {
                    buttonType[i] = 0
                    val s = resources.getResourceEntryName(scan[i].id)
                    if (s.contains("cursor")) {
                        if (s.contains("up")) {
                            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[i].setBackgroundResource(R.drawable.cursor_up)
                            else scan[i].setBackgroundResource(R.drawable.cursor_right)
                        } else {
                            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[i].setBackgroundResource(R.drawable.cursor_down)
                            else scan[i].setBackgroundResource(R.drawable.cursor_left)
                        }
                    }
                    else if (scan[i] is Button) scan[i].setBackgroundResource(R.drawable.scan_button_style)
                    else scan[i].setBackgroundResource(R.drawable.scan_space)
                }
            }
            val scanSpace = findViewById<LinearLayout>(R.id.scanSpace)
            initScan(scanSpace)
            return
        }

        // A selected item (state 2) has its action run on the next tick after selection. scanEvent
        // sends message 0 so that scan(1) marks the item, and scanRestart delays this tick by one
        // period, so the selected look stays on screen for one period.
        if (buttonType.indexOf(2) != -1) {
            val view = scan[buttonType.indexOf(2)]
            val s = resources.getResourceEntryName(view.id)
            Log.i("call", "Call $s function")
            buttonClick(view)
            Log.i("Init", "Set all button type '0'")
            // buttonClick calls initScan on every path, so this loop walks the rebuilt list.
            // buttonType is already empty at this point, which is why its write is guarded.
            for (i in 0 until butNum) {
                val t = resources.getResourceEntryName(scan[i].id)
                if(t.contains("cursor")) {
                    if(t.contains("up")) {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[i].setBackgroundResource(R.drawable.cursor_up)
                        else scan[i].setBackgroundResource(R.drawable.cursor_right)
                    }else {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[i].setBackgroundResource(R.drawable.cursor_down)
                        else scan[i].setBackgroundResource(R.drawable.cursor_left)
                    }
                }
                else if(scan[i] is Button) scan[i].setBackgroundResource(R.drawable.scan_button_style)
                else scan[i].setBackgroundResource(R.drawable.scan_space)
                if(buttonType.isNotEmpty()) {buttonType[i] = 0}
            }
            return
        } else if (buttonType.indexOf(1) == -1) {
            // With nothing highlighted, scanning starts at index 0: in mode 0 a Button with text
            // is spoken, and any other item gets the effect sound in modes 0 and 1.
            val s = resources.getResourceEntryName(scan[0].id)
            Log.i("Init", "Cursor not found.Reset and set first button type '1'")
            if(s.contains("cursor")) {
                if(s.contains("up")) {
                    if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[0].setBackgroundResource(R.drawable.cursor_up_state1)
                    else scan[0].setBackgroundResource(R.drawable.cursor_right_state1)
                }else {
                    if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[0].setBackgroundResource(R.drawable.cursor_down_state1)
                    else scan[0].setBackgroundResource(R.drawable.cursor_left_state1)
                }
            }
            else if(scan[0] is Button) scan[0].setBackgroundResource(R.drawable.scan_cursor_style)
            else scan[0].setBackgroundResource(R.drawable.scan_space_choiced)
            buttonType[0] = 1
            val view: View = scan[0]
            if (readMode == 0 && view is Button && !view.text.isNullOrEmpty()) {
                startSpeak(view.text.toString(), true)
            } else if (readMode == 0 || readMode == 1) {
                playSoundEff()
            }
            return
        } else {
            //スキャン中処理 flag=1で選択命令, flag=0で無印(指定位置元に戻したり、指定位置の次へ移す)
            if (flag == 0) {
                // Flag 0 moves the highlight one step: the current item returns to its normal look
                // before the next one is lit.
                val s = resources.getResourceEntryName(scan[ci].id)
                Log.i("AutoScan", "$s type changed.")
                if(s.contains("cursor")) {
                    if(s.contains("up")) {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[ci].setBackgroundResource(R.drawable.cursor_up)
                        else scan[ci].setBackgroundResource(R.drawable.cursor_right)
                    }else {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[ci].setBackgroundResource(R.drawable.cursor_down)
                        else scan[ci].setBackgroundResource(R.drawable.cursor_left)
                    }
                }
                else if(scan[ci] is Button) scan[ci].setBackgroundResource(R.drawable.scan_button_style)
                else scan[ci].setBackgroundResource(R.drawable.scan_space)
                buttonType[ci] = 0
                // With butNum 4, ci 2 moves to 3, while ci 4 ends the pass and increments lap.
                if (ci + 1 <= butNum) {
                    //もう1スキャンする場合
                    val gi = ci + 1
                    val ss = resources.getResourceEntryName(scan[gi].id)
                    Log.i("AutoScan", "$ss type changed.")
                    if(ss.contains("cursor")) {
                        if(ss.contains("up")) {
                            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[gi].setBackgroundResource(R.drawable.cursor_up_state1)
                            else scan[gi].setBackgroundResource(R.drawable.cursor_right_state1)
                        }else {
                            if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[gi].setBackgroundResource(R.drawable.cursor_down_state1)
                            else scan[gi].setBackgroundResource(R.drawable.cursor_left_state1)
                        }
                    }
                    else if(scan[gi] is Button) scan[gi].setBackgroundResource(R.drawable.scan_cursor_style)
                    else scan[gi].setBackgroundResource(R.drawable.scan_space_choiced)
                    buttonType[gi] = 1
                    val view = scan[gi]
                    if (readMode == 0 && view is Button && !view.text.isNullOrEmpty()) {
                        //TTSで読み上げ
                        startSpeak(view.text.toString(), true)
                    } else if (readMode == 0 || readMode == 1) {
                        playSoundEff()
                    }
                } else {
                    //一周終了
                    lap++
                    if (lap >= lapLim && lapLim != -1) {
                        //指定回数スキャンし終えたのでストップ
                        Log.i("AutoScan", "handler stop")
                    } else {
                        //もう1周スキャンする場合
                        val s = resources.getResourceEntryName(scan[0].id)
                        // When lapLim is -1, this branch never stops, and the first item is lit
                        // again for another pass.
                        Log.i("AutoScan", "$s type changed.")
                        if(s.contains("cursor")) {
                            if(s.contains("up")) {
                                if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[0].setBackgroundResource(R.drawable.cursor_up_state1)
                                else scan[0].setBackgroundResource(R.drawable.cursor_right_state1)
                            }else {
                                if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[0].setBackgroundResource(R.drawable.cursor_down_state1)
                                else scan[0].setBackgroundResource(R.drawable.cursor_left_state1)
                            }
                        }
                        else if(scan[0] is Button) scan[0].setBackgroundResource(R.drawable.scan_cursor_style)
                        else scan[0].setBackgroundResource(R.drawable.scan_space_choiced)
                        buttonType[0] = 1
                        val view: View = scan[0]
                        if (readMode == 0 && view is Button && !view.text.isNullOrEmpty()) {
                            startSpeak(view.text.toString(), true)
                        }
                        else {
                            // Only when a pass wraps around, and in every readMode, a first item
                            // named with up or down speaks the Japanese for "slower" or "faster".
                            // This matches upCursorClick lengthening period and downCursorClick
                            // shortening it.
                            if (resources.getResourceEntryName(view.id).contains("up")) startSpeak("おそく", true)
                            else if (resources.getResourceEntryName(view.id).contains("down")) startSpeak("はやく", true)
                            else if (readMode == 0 || readMode == 1) playSoundEff()
                        }
                    }
                }
            } else if (flag == 1) {
                // Flag 1 only marks the highlighted item as selected; the action itself runs on
                // the next tick.
                val s = resources.getResourceEntryName(scan[ci].id)
                Log.i("AutoScan", "Button $s selected.")
                if(s.contains("cursor")) {
                    if(s.contains("up")) {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[ci].setBackgroundResource(R.drawable.cursor_up_state2)
                        else scan[ci].setBackgroundResource(R.drawable.cursor_right_state2)
                    }else {
                        if(resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) scan[ci].setBackgroundResource(R.drawable.cursor_down_state2)
                        else scan[ci].setBackgroundResource(R.drawable.cursor_left_state2)
                    }
                }
                else if(scan[ci] is Button) scan[ci].setBackgroundResource(R.drawable.scan_cursor_choicedstyle)
                else scan[ci].setBackgroundResource(R.drawable.scan_space_selected)
                buttonType[ci] = 2
                // Resetting lap after a selection gives the user a full lapLim passes again before
                // the timer stops.
                lap = 0
            }
        }
    }

    //スキャン起動メソッド
    private fun scanStart() {
        Log.i("info", "AutoScan started.")
        // post, not postDelayed, so the first item is highlighted at once.
        handler.post(runnable)
    }

    //スキャン再起動メソッド
    private fun scanRestart() {
        Log.i("info", "AutoScan restarted.")
        // Removing the pending tick before reposting gives exactly one full period between a
        // selection and its action.
        handler.removeCallbacks(runnable)
        handler.postDelayed(runnable, period)
    }

    //ボタン処理全般
    fun buttonClick(view: View) {
        // Dispatches on the view's resource entry name. Every named command sets scanEnd, so the
        // timer stops on its next tick, and then resets the scan range to the whole scanSpace.
        Log.d("debug", "buttonClick()")
        val s = resources.getResourceEntryName(view.id)
        //その他のボタン
        when (s) {
            "delete" -> {
                scanEnd = true
                deleteButtonClick(view)
                initScan()
                return
            }

            "change" -> {
                scanEnd = true
                changeButtonClick(view)
                initScan()
                return
            }

            "read" -> {
                scanEnd = true
                readButtonClick(view)
                initScan()
                return
            }

            "setting" -> {
                scanEnd = true
                settingButtonClick(view)
                initScan()
                return
            }

            "kesi" -> {
                scanEnd = true
                kesiButtonClick(view)
                initScan()
                return
            }

            "kanaChange" -> {
                scanEnd = true
                kChangeButtonClick(view)
                initScan()
                return
            }

            "record" -> {
                scanEnd = true
                recordButtonClick(view)
                initScan()
                return
            }

            "cursor_down" -> {
                scanEnd = true
                downCursorClick(view)
                initScan()
                return
            }

            "cursor_up" -> {
                scanEnd = true
                upCursorClick(view)
                initScan()
                return
            }
        }
        // Choosing a layout narrows the scan to its children without setting scanEnd, so the timer
        // keeps running inside the new range.
        if (view is LinearLayout) {
            Log.i(
                "autoScan",
                "AutoScan range changed to " + resources.getResourceEntryName(view.id)
            )
            initScan(view)
            return
        }
        //一般文字ボタン
        charButtonClick(view)
        initScan()
    }

    //一般文字ボタン
    fun charButtonClick(view: View) {
        // Typing a character also sets scanEnd, so the timer stops after each character until the
        // switch is pressed again.
        val scanText = findViewById<TextView>(R.id.scanText)
        var s = ""
        // A view that is not a Button contributes and speaks an empty string.
        if (view is Button) s = view.text.toString()
        scanEnd = true
        //TTSで、押されたボタンを読み上げ
        startSpeak(s, true)
        scanLog += s
        //textを更新
        scanText.text = scanLog
    }

    //1文字消すボタン
    fun kesiButtonClick(view: View) {
        val scanText = findViewById<TextView>(R.id.scanText)
        // Trailing whitespace is trimmed before one character is dropped, so "ab " becomes "a".
        // Empty text stays empty.
        scanLog = scanLog.trimEnd().dropLast(1)
        scanText.text = scanLog
    }

    //録音ページ遷移ボタン
    fun recordButtonClick(view: View) {
        val scanText = findViewById<TextView>(R.id.scanText)
        // Copies the shown text back into scanLog before leaving, so onCreate can restore it
        // later.
        scanLog = scanText.text.toString()
        val intent = Intent(this, SoundRecorder::class.java)
        startActivity(intent)
    }

    //セッティング移行
    fun settingButtonClick(view: View) {
        val scanText = findViewById<TextView>(R.id.scanText)
        scanLog = scanText.text.toString()
        val intent = Intent(this, SettingScene::class.java)
        startActivity(intent)
        val speedMeter = findViewById<TextView>(R.id.speedMeter)
        speedMeter.text = (period.toDouble() / 1000).toString()
    }

    //カーソル下ボタン
    fun downCursorClick(view: View) {
        // Changes the dwell time in 200 ms steps; a lower period scans faster. Starting from 1000
        // it goes to 800, and a period of 200 stays at 200.
        if (period > 200) period -= 200
        val speedMeter = findViewById<TextView>(R.id.speedMeter)
        speedMeter.text = (period.toDouble() / 1000).toString()
    }

    //カーソル上ボタン
    fun upCursorClick(view: View) {
        // Starting from 1000 it goes to 1200, and a period of 2000 does not grow further.
        if (period < 2000) period += 200
        val speedMeter = findViewById<TextView>(R.id.speedMeter)
        speedMeter.text = (period.toDouble() / 1000).toString()
    }

    //テキスト全削除ボタン
    fun deleteButtonClick(view: View) {
        scanLog = ""
        val scanText = findViewById<TextView>(R.id.scanText)
        scanText.text = scanLog
    }

    //読み上げボタン
    fun readButtonClick(view: View) {
        val scanText = findViewById<TextView>(R.id.scanText)
        // QUEUE_FLUSH in startSpeak cuts off any highlight speech still playing when the whole
        // text is read.
        startSpeak(scanText.text as String, true)
    }

    //ひらがな・カタカナ変更ボタン
    fun kChangeButtonClick(view: View) {
        val butSpace = mutableListOf<View>()
        // Flattens scanSpace_0 two levels deep: the children of each LinearLayout child are taken,
        // and nested LinearLayouts are replaced by their own children. Direct children of
        // scanSpace_0 that are not LinearLayouts are skipped.
        val scanSpace = findViewById<LinearLayout>(R.id.scanSpace_0)
        for(s0 in readViewL(scanSpace)) {
            if(s0 is LinearLayout) {
                for(s1 in readViewL(s0)) {
                    if (s1 is LinearLayout) {
                        butSpace.addAll(readViewL(s1))
                    }
                    else butSpace.add(s1)
                }
            }
        }
        // dropLast returns a new list and its result is discarded, so butSpace still holds every
        // child.
        butSpace.dropLast(1)
        // kana cycles 0, 1, 2, 3 and back to 0, choosing one of four character tables.
        when (kana) {
            0, 1, 2 -> kana++
            else -> kana = 0
        }
        var i = 0
        // The i-th view gets character i. Views after list_H.size keep their old text.
        for (v : View in butSpace) {
            // The index runs over every collected view, not only Buttons, so a non-Button view
            // still uses up one table entry. For example, if the third view is a layout, the
            // fourth view gets entry 3.
            if (i < list_H.size) {
                if(kana == 0) {
                    if(v is Button) v.text = list_H[i]
                }else if(kana == 1) {
                    if(v is Button) v.text = list_dpH[i]
                }else if(kana == 2) {
                    if(v is Button) v.text = list_K[i]
                }else {
                    if(v is Button) v.text = list_dpK[i]
                }
                i ++
            }
        }
    }
    //読み方タイプ変更
    fun readTypeChange(view: View) {
        // Cycles through the three read modes used by scan(): 0, 1, 2 and back to 0.
        if (readMode < 2) readMode++
        else readMode = 0
        when (readMode) {
            //読み上げする
            0 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut1)
            //読み上げしない
            1 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut2)
            2 -> findViewById<ImageButton>(R.id.imageButton).setImageResource(R.drawable.yomibut3)
        }
    }

    //広域・狭域スキャン変更
    fun scanTypeChange(view: View) {
        // The switch takes effect at once because initScan rebuilds the list, adding or removing
        // change and speed.
        scanType = !scanType
        Log.i("log", "scanType = $scanType")
        //imageViewを変更
        if (scanType) findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanikino)
        else findViewById<ImageButton>(R.id.scanTypeChange).setImageResource(R.drawable.hanibut)
        //スキャンの初期化(リセット)
        initScan()
    }

    //画面移行ボタン
    fun changeButtonClick(view: View) {
        // Closes this screen. Because buttonClick also sets scanEnd and calls initScan, the scan
        // state is reset on the way out.
        if(tts != null) tts!!.shutdown()
        finish()
    }

    //スキャンボタン
    fun scanButtonClick(view: View) {
        scanEvent()
    }

    /**
     * The first press starts the timer, whose first tick highlights the first item. A press while
     * an item is highlighted selects it through message 0 and pushes the next tick one period
     * away. A press while the timer runs with nothing highlighted does nothing else.
     */
    private fun scanEvent() {
        if (!scanc) {
            scanEnd = false
            scanStart()
            scanc = true
        }

        if (buttonType.indexOf(1) != -1) {
            handler.sendEmptyMessage(0)
            scanRestart()
        }
    }

    //スキャン音を再生

    private lateinit var soundPool : SoundPool

    /**
     * Sound id returned by SoundPool.load in onCreate; stays 0 until then.
     */
    private var eff : Int = 0
    private fun playSoundEff() {
        // Plays at half volume on both channels, with priority 0, no loop and normal rate.
        soundPool.play(eff, 0.5F, 0.5F, 0, 0, 1F)
    }

    //ビューの読み込みメソッド
    fun readViewL(space: LinearLayout, n: Int = 0): List<View> {
        // Returns only direct children, in layout order. Passing n = 1 returns a reversed view of
        // the same list.
        var viewList: MutableList<View> = mutableListOf()
        for(i in 0 until space.childCount) {
            val view: View = space.getChildAt(i)
            viewList.add(view)
        }
        if (n == 1) viewList = viewList.asReversed()
        return viewList
    }

    //読み上げメソッド
    @SuppressLint("NewApi")
    private fun startSpeak(text: String, isImmediately: Boolean) {

        // QUEUE_FLUSH drops any speech still queued, so each new highlight interrupts the previous
        // utterance. Volume is 0.4 times volume; for example, a volume of 1 gives 0.4. The
        // pre-Lollipop path sets no volume.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val params = Bundle()
            params.putFloat(TextToSpeech.Engine.KEY_PARAM_VOLUME, (0.4 * volume).toFloat())
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params, "utteranceId")
        } else {
            val params: HashMap<String, String> = HashMap()
            params[TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID] = "tts"
            tts?.speak(text, TextToSpeech.QUEUE_FLUSH, params)
        }
    }

    /**
     * Called once the engine created in onCreate finishes starting. On failure, no language is
     * set.
     */
    override fun onInit(status: Int) {
        if (status == TextToSpeech.SUCCESS) {
            if (tts != null) {
                val supportedLang = tts!!.isLanguageAvailable(Locale.JAPAN)
                // LANG_AVAILABLE and above, a language-only match included, switch the engine to
                // Japanese. Otherwise the engine keeps its default language.
                if (supportedLang >= TextToSpeech.LANG_AVAILABLE) {
                    tts!!.language = Locale.JAPAN
                }
            }
        }
    }

    /**
     * Consumes every key-down without calling super, so the Activity's own key-down handling is
     * skipped and only onKeyUp reacts to keys.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return true
    }
}
