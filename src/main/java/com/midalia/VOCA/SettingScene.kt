/*
 * Runs the settings screen for the word buttons. onCreate reads word pairs from word.txt into the
 * spinner, labels the buttons found under scanSpace_0 from buttonList, and sets up a sound-effect
 * preview for the volume slider. Choosing a word in the spinner stores it in selected, and a later
 * button tap writes it into bList at that button's slot. Nothing is persisted until
 * returnButtonClick's "はい", which rewrites button.txt from bList and commits vc to volume.
 * initFile and the recorder's return both rebuild the screen through recreate().
 */
package com.midalia.VOCA

import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity

import java.io.File

class SettingScene : AppCompatActivity() {
    /**
     * Filled in onCreate from word.txt in file order; the spinner listener looks words up in it by
     * name.
     */
    var wordList: MutableList<Word> = arrayListOf()
    /**
     * Null while the "他の単語" entry is chosen, and buttonClick changes nothing then.
     */
    var selected: Word? = null
    var bList: MutableList<Word> = arrayListOf()
    private lateinit var soundPool: SoundPool
    var eff: Int = 0
    /**
     * Working copy of the volume, written back to volume only when the user saves.
     */
    var vc: Float = volume

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_setting_scene)
        val buttonSet = readView(findViewById(R.id.scanSpace_0))

        //単語リストを読み込む
        val wordFile = File(filesDir, "word.txt")
        var buf: String? = null
        wordList.clear()
        // Lines alternate name then file, so "はい","yes" becomes Word("はい","yes"); an unpaired last
        // line is dropped.
        wordFile.readLines().forEachIndexed { index, it ->
            when (index % 2) {
                0 -> buf = it
                1 -> wordList.add(Word(buf ?: "null", it))
            }
        }
        bList.clear()
        bList = buttonList

        // Buttons are matched to slots by their order in readView's depth-first list; views past
        // the end of bList keep their layout text.
        buttonSet.forEachIndexed label@{ index, view ->
            if (bList.getOrNull(index) == null) return@label
            if (view is Button) {
                view.text = buttonList[index].name
            }
        }

        // SoundPool.Builder exists only from API 21, so older devices use the two-stream
        // constructor instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val attributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build()
            soundPool = SoundPool.Builder()
                .setAudioAttributes(attributes)
                .setMaxStreams(2)
                .build()
        } else {
            soundPool = SoundPool(2, AudioManager.STREAM_MUSIC, 0)
        }
        eff = soundPool.load(this, resources.getIdentifier("se_maoudamashii_system35", "raw", packageName), 1)


        val spinnerItems = ArrayList<String>()
        // First spinner entry is a placeholder, so spinner position p maps to wordList[p - 1].
        spinnerItems.add("他の単語")
        for (i in wordList) {
            spinnerItems.add(i.name)
        }

        val adapter = ArrayAdapter(applicationContext, android.R.layout.simple_spinner_item, spinnerItems)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

        val sp = findViewById<Spinner>(R.id.spinner)
        sp.adapter = adapter
        sp.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                val spinner = parent as Spinner
                val item = spinner.selectedItem as String
                when {
                    item == "他の単語" -> {
                        selected = null
                    }
                    else -> {
                        // Items come from wordList, so the name is always found; with duplicate
                        // names the first match wins.
                        selected = wordList[wordList.indexOfFirst { it.name == item }]
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                selected = null
            }
        }

        val vol = findViewById<TextView>(R.id.vol)
        val seekBar = findViewById<SeekBar>(R.id.seekBar)
        // The slider works in tenths, e.g. a volume of 0.7 gives progress 7.
        seekBar.progress = (vc * 10).toInt()
        vol.text = "音量:" + vc.toString()
        // The listener is attached after progress is set, so the initial value plays no sound.
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // Progress 5 gives vc 0.5, and the preview plays at 0.15 on both channels.
                vc = progress.toFloat() / 10
                vol.text = "音量:" + vc.toString()
                soundPool.play(eff, 0.3F * vc, 0.3F * vc, 0, 0, 1.0f)
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        soundPool.release()
    }

    fun buttonClick(view: View) {
        Log.i("setting", "$bList\n")
        val buttonSet = readView(findViewById(R.id.scanSpace_0))
        // The resource entry name gives the slot index, and any view not named button_0 to
        // button_17 is ignored.
        val i: Int = when (resources.getResourceEntryName(view.id)) {
            "button_0" -> 0
            "button_1" -> 1
            "button_2" -> 2
            "button_3" -> 3
            "button_4" -> 4
            "button_5" -> 5
            "button_6" -> 6
            "button_7" -> 7
            "button_8" -> 8
            "button_9" -> 9
            "button_10" -> 10
            "button_11" -> 11
            "button_12" -> 12
            "button_13" -> 13
            "button_14" -> 14
            "button_15" -> 15
            "button_16" -> 16
            "button_17" -> 17
            else -> return
        }
        Log.i("setting", "${resources.getResourceEntryName(view.id)} is pushed.")
        if (selected != null) {
            Log.i("setting", "$selected is substituted to ${bList.indexOf<Any>(i)}.")
            if (view is Button) {
                view.text = selected!!.name
            }
            // selected is left set, so one pick can be assigned to several buttons in a row.
            bList[i] = selected!!
            Log.i("setting", "$bList\n")
        }
    }

    fun returnButtonClick(view: View) {
        val ad = AlertDialog.Builder(this)
        // Closing without saving drops the bList edits from this screen and leaves button.txt
        // untouched.
        ad.setNegativeButton("いいえ") { _, _ ->
            finish()
        }
        ad.setPositiveButton("はい") { _, _ ->
            val buttonFile = File(filesDir, "button.txt")
            // button.txt is rebuilt from scratch with two lines per word, in the format onCreate
            // and initFile read back.
            buttonList = bList
            buttonFile.delete()
            buttonFile.createNewFile()
            buttonList.forEach {
                buttonFile.appendText("${it.name}\n${it.file}\n", settingCharset)
            }
            volume = vc
            finish()
        }
        ad.setMessage("設定を保存しますか？")
        ad.create().show()
    }

    fun initFile(view: View) {
        val ad = AlertDialog.Builder(this)
        ad.setNegativeButton("いいえ") { _, _ ->
        }
        ad.setPositiveButton("はい") { _, _ ->
            var buf: String? = null
            // Holds 18 name/file pairs, one per button_0 to button_17, and is written to both
            // files so the buttons start in word-list order.
            val init =
                "こんにちは\nkonnitiwa\nお腹がすいた\nonakasuita\nこっちに来て\ncome\nありがとう\nthanks\nはい\nyes\nいいえ\nno\nあつい\nhot\nさむい\ncold\nくるしい\nkurusii\nベッド\nbed\n体\nbody\n文字盤\nmoziban\nトイレ\ntoilet\n吸引\nkyuuin\nテレビ\ntv\n上げて\nup\n下げて\ndown\n向きを変えて\nchange\n"
            val word = File(filesDir, "word.txt")
            word.delete()
            word.createNewFile()
            word.writeText(init)
            val button = File(filesDir, "button.txt")
            button.delete()
            button.createNewFile()
            button.writeText(init)
            // Deletes every app file whose name contains "voiceRecord".
            fileList().forEach {
                if (it.contains("voiceRecord")) {
                    File(filesDir, it).delete()
                }
            }
            // buttonList is reloaded from the file just written so that the recreated screen
            // labels the buttons with the defaults.
            buttonList.clear()
            button.readLines().forEachIndexed { index, it ->
                when (index % 2) {
                    0 -> {
                        buf = it
                        Log.i("log", "$it loaded.")
                    }
                    1 -> buttonList.add(Word(buf ?: "null", it))
                }
            }
            // Zero-length transitions around recreate() make the rebuild happen without visible
            // animation.
            overridePendingTransition(0, 0)
            recreate()
            overridePendingTransition(0, 0)
        }
        ad.setMessage("録音された音声をすべて消去します。\nよろしいですか？")
        ad.create().show()
    }

    /**
     * Nested LinearLayouts are flattened recursively in child order, while any other view, even
     * another ViewGroup, is added as a single entry.
     */
    private fun readView(r: LinearLayout): MutableList<View> {
        val list: MutableList<View> = arrayListOf()
        (0 until r.childCount).forEach { index ->
            val view = r.getChildAt(index)
            when (view) {
                is LinearLayout -> {
                    list.addAll(readView(view))
                }
                else -> list.add(view)
            }
        }
        return list
    }

    fun recordButtonClick(view: View) {
        val nextScreen = Intent(this, SoundRecorder::class.java)
        startActivityForResult(nextScreen, 1)
    }

    /**
     * Request and result codes are ignored. Any return rebuilds the activity, so onCreate rereads
     * word.txt, and vc starts again from the saved volume, dropping an unsaved slider change.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        overridePendingTransition(0, 0)
        recreate()
        overridePendingTransition(0, 0)
    }
}
