/*
 * Pairs a word's name with the file name of its recording.
 */
package com.midalia.VOCA

data class Word(val name: String, val file: String)
