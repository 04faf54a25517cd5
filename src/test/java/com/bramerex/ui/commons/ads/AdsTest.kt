/*
 * Checks that opening a kid screen, PaintListActivity, starts the AppLovin SDK and shows no
 * dialog. The shared SDK instance has its private isInitialized field reset by reflection first,
 * because an earlier test may already have started it. Once reset, the later true reading can only
 * come from this activity.
 */
package com.bramerex.ui.commons.ads

import android.os.Looper
import com.applovin.sdk.AppLovinSdk
import com.bramerex.ui.paint.PaintListActivity
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun kidScreenInitialisesTheAdSdkAndShowsNoAd() {
        val sdk = AppLovinSdk.getInstance(RuntimeEnvironment.getApplication())
        AppLovinSdk::class.java.getDeclaredField("isInitialized").apply { isAccessible = true }.setBoolean(sdk, false)
        assertFalse(sdk.isInitialized)

        Robolectric.buildActivity(PaintListActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(sdk.isInitialized)
        assertTrue(ShadowDialog.getShownDialogs().isEmpty())
    }
}
