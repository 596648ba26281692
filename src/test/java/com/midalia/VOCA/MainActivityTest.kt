package com.midalia.VOCA

import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest : VocaTest() {
    @Test
    fun freshStartLabelsTheSlotsAndWritesTheDefaultLists() {
        val a = Robolectric.setupActivity(MainActivity::class.java)
        val labels = (0..17).map { a.view<Button>("button_$it").text.toString() }
        val lines = File(a.filesDir, "button.txt").readLines()
        assertEquals("こんにちは", labels[0])
        assertEquals(lines.filterIndexed { i, _ -> i % 2 == 0 }, labels)
        assertEquals("konnitiwa", lines[1])
        assertEquals(lines, File(a.filesDir, "word.txt").readLines())
    }
}
