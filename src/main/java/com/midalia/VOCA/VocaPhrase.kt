package com.midalia.VOCA

import android.view.View
import android.widget.Button

var button = mutableListOf<Button>()
var buttonType = mutableListOf<Int>()
var buttonList = mutableListOf<Word>()

/**
 * Upper limit on the number of phrase buttons.
 */
const val butMax = 18

var volume = 1f

var scanType = true
var period = 1000L

var butNum = -1
var scanc = false
var scanEnd = false
var scanLog = ""

var readMode = 0
var lapLim = 2
var lap = 0

/**
 * The items that MainActivity50 scans now: the whole screen, the kana board, or one of its rows.
 */
var scan = mutableListOf<View>()

/**
 * Which kana table labels the kana buttons: 0 list_H, 1 list_dpH, 2 list_K, 3 list_dpK.
 */
var kana = 0

// One character per kana button, row by row (あ to わ, five each); "" leaves a button blank.
val list_H = listOf(
    "あ", "い", "う", "え", "お",
    "か", "き", "く", "け", "こ",
    "さ", "し", "す", "せ", "そ",
    "た", "ち", "つ", "て", "と",
    "な", "に", "ぬ", "ね", "の",
    "は", "ひ", "ふ", "へ", "ほ",
    "ま", "み", "む", "め", "も",
    "や", "ゆ", "よ", "、", "。",
    "ら", "り", "る", "れ", "ろ",
    "わ", "を", "ん", "ー", "？"
)
val list_dpH = listOf(
    "ぁ", "ぃ", "ぅ", "ぇ", "ぉ",
    "が", "ぎ", "ぐ", "げ", "ご",
    "ざ", "じ", "ず", "ぜ", "ぞ",
    "だ", "ぢ", "づ", "で", "ど",
    "っ", "ゃ", "ゅ", "ょ", "ゎ",
    "ば", "び", "ぶ", "べ", "ぼ",
    "ぱ", "ぴ", "ぷ", "ぺ", "ぽ",
    "", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", ""
)
val list_K = listOf(
    "ア", "イ", "ウ", "エ", "オ",
    "カ", "キ", "ク", "ケ", "コ",
    "サ", "シ", "ス", "セ", "ソ",
    "タ", "チ", "ツ", "テ", "ト",
    "ナ", "ニ", "ヌ", "ネ", "ノ",
    "ハ", "ヒ", "フ", "ヘ", "ホ",
    "マ", "ミ", "ム", "メ", "モ",
    "ヤ", "ユ", "ヨ", "、", "。",
    "ラ", "リ", "ル", "レ", "ロ",
    "ワ", "ヲ", "ン", "ー", "？"
)
val list_dpK = listOf(
    "ァ", "ィ", "ゥ", "ェ", "ォ",
    "ガ", "ギ", "グ", "ゲ", "ゴ",
    "ザ", "ジ", "ズ", "ゼ", "ゾ",
    "ダ", "ヂ", "ヅ", "デ", "ド",
    "ッ", "ャ", "ュ", "ョ", "ヮ",
    "バ", "ビ", "ブ", "ベ", "ボ",
    "パ", "ピ", "プ", "ペ", "ポ",
    "ヴ", "", "", "", "",
    "", "", "", "", "",
    "", "", "", "", ""
)

private const val REQUESTCODE = 1

fun <T> Iterable<T>.firstIndexOrNull(predicate: (T) -> Boolean): Int? {
    // Index of the first match or null, e.g. listOf(4, 7, 9) with { it > 5 } gives 1.
    return this.mapIndexed{index,value -> index to value}.firstOrNull { predicate(it.second) }?.first
}
