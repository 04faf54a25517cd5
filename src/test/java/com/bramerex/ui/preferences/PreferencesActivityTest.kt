/*
 * Drives PreferencesActivity under Robolectric and checks that each bottom-navigation choice puts
 * the matching fragment into R.id.container_fragment. The main looper is idled after setup and
 * after every tab change, because the fragment transaction the selection posts only runs then;
 * without idling, findFragmentById would still return the previous screen. The second test
 * recreates the activity through the same controller and expects both the selected tab and its
 * fragment to be restored.
 */
package com.bramerex.ui.preferences

import android.os.Looper
import com.bramerex.R
import com.google.android.material.bottomnavigation.BottomNavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PreferencesActivityTest {

    @Test
    fun eachTabShowsItsScreen() {
        val activity = Robolectric.buildActivity(PreferencesActivity::class.java).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        val navigation = activity.findViewById<BottomNavigationView>(R.id.navigation)

        // Each pair maps a tab id to the fragment class it must show, and the loop selects them in
        // turn, so every check after the first also covers switching away from the previous tab.
        listOf(
            R.id.navigation_control to ParentalControlFragment::class.java,
            R.id.navigation_monthly to SummaryMonthFragment::class.java,
            R.id.navigation_summary to SummaryFragment::class.java,
            R.id.navigation_customize to CustomizeFragment::class.java,
            R.id.navigation_apps to ParentalAppsFragment::class.java
        ).forEach { (tab, screen) ->
            navigation.selectedItemId = tab
            shadowOf(Looper.getMainLooper()).idle()
            val fragment = activity.supportFragmentManager.findFragmentById(R.id.container_fragment)
            assertEquals(screen, fragment?.javaClass)
            // A non-null view shows the fragment got as far as creating its view, not only being
            // added.
            assertNotNull(fragment?.view)
        }
    }

    @Test
    fun aChosenTabStaysWhenTheScreenIsRecreated() {
        val controller = Robolectric.buildActivity(PreferencesActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        controller.get().findViewById<BottomNavigationView>(R.id.navigation).selectedItemId = R.id.navigation_control
        shadowOf(Looper.getMainLooper()).idle()

        // recreate() saves instance state, destroys the activity and builds a new one from that
        // state, so this checks the selection survives a configuration change.
        val activity = controller.recreate().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(R.id.navigation_control, activity.findViewById<BottomNavigationView>(R.id.navigation).selectedItemId)
        assertEquals(ParentalControlFragment::class.java, activity.supportFragmentManager.findFragmentById(R.id.container_fragment)?.javaClass)
    }
}
