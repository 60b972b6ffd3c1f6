/*
 * Checks light status and navigation bar styling and insets wrapping on a Robolectric activity
 * window. The first test drives LegacyNavigationBarController through the decor view's system UI
 * visibility bits and the window flags, then drives ModernWindowStyler through the insets
 * controller's bar appearance, clearing each bar on its own. The second test compares
 * WindowInsetsCompat values by their insets. It then runs ViewInsetsListener to see that the
 * callback gets the wrapped insets, the listener returns the callback's platform insets, and the
 * listener keeps the last value it was given.
 */
package app.windowcompat

import android.app.Activity
import android.graphics.Insets
import android.view.*
import android.view.View.*
import android.view.WindowInsetsController.*
import android.view.WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*

@RunWith(RobolectricTestRunner::class)
class WindowCompatTest {
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val window = activity.window
    // Masks one bit of systemUiVisibility; infix `and` binds tighter than `!=`, so this is
    // (visibility and bit) != 0.
    private fun ui(bit: Int) = window.decorView.systemUiVisibility and bit != 0
    // Only the top system-bar inset varies and the bottom stays 20, so two results differ exactly
    // when their top values differ.
    private fun insets(top: Int) = WindowInsets.Builder().setInsets(WindowInsets.Type.systemBars(), Insets.of(0, top, 0, 20)).build()

    @Test fun lightBarsOnLegacyAndApi30Windows() {
        // The translucent status flag is set first so the check after the light-bar calls can see
        // the legacy controller clear it.
        window.addFlags(FLAG_TRANSLUCENT_STATUS)
        val legacy = LegacyNavigationBarController(window)
        legacy.setLightStatusBar(true); legacy.setLightNavigationBar(true)
        assertTrue(ui(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) && ui(16) && window.attributes.flags and Int.MIN_VALUE != 0)
        assertEquals(0, window.attributes.flags and FLAG_TRANSLUCENT_STATUS)
        legacy.setLightStatusBar(false); legacy.setLightNavigationBar(false)
        assertFalse(ui(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) || ui(16))

        val modern = ModernWindowStyler(window)
        val controller = window.insetsController!!
        modern.setLightStatusBar(true); modern.setLightNavigationBar(true)
        assertEquals(APPEARANCE_LIGHT_STATUS_BARS or APPEARANCE_LIGHT_NAVIGATION_BARS, controller.systemBarsAppearance)
        assertTrue(ui(SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) && ui(SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
        // Clearing the status bar must leave the navigation appearance bit alone, because each
        // setter changes only its own bit.
        modern.setLightStatusBar(false)
        assertEquals(APPEARANCE_LIGHT_NAVIGATION_BARS, controller.systemBarsAppearance)
        modern.setLightNavigationBar(false)
        assertEquals(0, controller.systemBarsAppearance); assertFalse(ui(SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR))
    }

    @Test fun insetsCompatAndListener() {
        val a = WindowInsetsCompat(insets(10))
        assertTrue(a.impl is InsetsImpl30)
        // A wrapper built from a copied WindowInsets through fromWindowInsets(…, null) must equal
        // one built directly, and equal wrappers share a hash code.
        assertEquals(a, WindowInsetsCompat.fromWindowInsets(WindowInsets(insets(10)), null)); assertEquals(a.hashCode(), WindowInsetsCompat(insets(10)).hashCode())
        assertNotEquals(a, WindowInsetsCompat(insets(11))); assertNotEquals(a, WindowInsetsCompat())
        val view = View(activity)
        val given = mutableListOf<WindowInsetsCompat>()
        val listener = ViewInsetsListener(view) { v, i -> assertSame(view, v); given += i; WindowInsetsCompat(WindowInsets.CONSUMED) }
        // The listener unwraps the callback's result, so the platform CONSUMED instance comes back
        // unchanged.
        assertSame(WindowInsets.CONSUMED, listener.onApplyWindowInsets(view, insets(10)))
        assertEquals(listOf(a), given); assertEquals(a, listener.lastInsets)
    }
}
