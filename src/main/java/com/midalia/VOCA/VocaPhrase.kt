package com.midalia.VOCA

import android.widget.Button

private var button = mutableListOf<Button>()
private var buttonType = mutableListOf<Int>()
var buttonList = mutableListOf<Word>()

/**
 * Upper limit on the number of phrase buttons.
 */
const val butMax = 18

var volume = 1f

private var scanType = true
var period = 1000L

private var butNum = -1
private var scanc = false
private var scanEnd = false
var scanLog = ""

private var readMode = 0
private var lapLim = 2
private var lap = 0

private const val REQUESTCODE = 1

fun <T> Iterable<T>.firstIndexOrNull(predicate: (T) -> Boolean): Int? {
    // Index of the first match or null, e.g. listOf(4, 7, 9) with { it > 5 } gives 1.
    return this.mapIndexed{index,value -> index to value}.firstOrNull { predicate(it.second) }?.first
}
