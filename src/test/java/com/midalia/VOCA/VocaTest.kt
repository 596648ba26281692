package com.midalia.VOCA

import android.app.Activity
import android.os.Looper
import android.view.View
import androidx.appcompat.app.AlertDialog
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/**
 * The screens share their state through top-level vars that outlive an activity, as they are
 * meant to; each test starts from the values of a fresh process.
 */
abstract class VocaTest {
    @Before
    fun freshProcess() {
        // The lists must be emptied as well as the scalars reset, or views from an earlier
        // activity would stay in them.
        button.clear(); buttonType.clear(); buttonList.clear(); scan.clear()
        volume = 1f; scanType = true; period = 1000L; butNum = -1; scanc = false; scanEnd = false
        scanLog = ""; readMode = 0; lapLim = 2; lap = 0; kana = 0
    }

    /**
     * Moves the main looper's clock on by ms and runs what falls due; idle() runs only what is due
     * now.
     */
    fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    fun <T : View> Activity.view(name: String): T = findViewById(resources.getIdentifier(name, "id", packageName))

    /** A private field of an activity, such as its SoundPool or its recorder. */
    @Suppress("UNCHECKED_CAST")
    fun <T> Activity.field(name: String): T = javaClass.getDeclaredField(name).apply { isAccessible = true }.get(this) as T

    /** Presses a button (DialogInterface.BUTTON_POSITIVE or _NEGATIVE) of the dialog on show. */
    fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        // The dialog's button handler is posted to the main looper, so it runs only after this
        // idle.
        idle()
    }
}
