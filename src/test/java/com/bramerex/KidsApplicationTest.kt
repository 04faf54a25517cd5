/*
 * Checks under Robolectric that starting the application seeds the Realm database with its default
 * rows and stores the database version. Robolectric creates the application before the test method
 * runs, so the seeding has already happened when the repositories are queried.
 */
package com.bramerex

import akme.getCurrentDatabaseVersion
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.models.TemplatePaintRepository
import com.vicpin.krealmextensions.queryAll
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class KidsApplicationTest {

    @Test
    fun startSeedsTheDatabaseAndStoresItsVersion() {
        val application = RuntimeEnvironment.getApplication()

        assertEquals(listOf("default"), GroupAppRepository().queryAll().filter { it.id == 1L }.map { it.name })
        // Seven weekday rows plus day 100. The days are sorted first, so storage order doesn't
        // matter.
        assertEquals(listOf(1, 2, 3, 4, 5, 6, 7, 100), PlayTimeGroupAppRepository().queryAll().map { it.day }.sorted())
        assertEquals((0..9).map { it.toString() }, TemplatePaintRepository().queryAll().filter { it.id in 0L..9L }.map { it.data }.sorted())
        assertEquals("pixelcraft", AppPromotedRepository().queryAll().first { it.id == 2L }.code)
        // The version stored on the device must equal the constant the application declares.
        assertEquals(KidsApplication.databaseVersion, application.getCurrentDatabaseVersion())
    }
}
