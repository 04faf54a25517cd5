/*
 * Runs repository filters and tasks against real stored Realm rows through the krealmextensions
 * helpers. Each test first empties its table with delete { }, so rows left by other tests cannot
 * change the counts. It then saves a small set of rows chosen so that only known rows should
 * match. The last test goes through RepositoryService.saveEvent and EventsService.getStat, and
 * both are forced to run synchronously with unsafeRunSync.
 */
package com.bramerex.services

import com.bramerex.models.DailyRepository
import com.bramerex.models.DayOfWeek
import com.bramerex.models.Event
import com.bramerex.models.EventAction
import com.bramerex.models.EventRepository
import com.bramerex.models.KidRepository
import com.bramerex.models.PlayTimeGroupAppRepository
import com.vicpin.krealmextensions.delete
import com.vicpin.krealmextensions.query
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.queryFirst
import com.vicpin.krealmextensions.saveAll
import org.junit.Assert.assertEquals
import org.junit.Test
import java.util.Calendar

class RepositoryFiltersTest {

    @Test
    fun kidOneFilterFindsTheApplicationUser() {
        KidRepository().delete { }
        // Kids are saved out of id order (2, 1, 3), and the test expects the row with id 1, so the
        // filter cannot just take the first row stored.
        listOf(KidRepository(2, "Other"), KidRepository(1, "Ana"), KidRepository(3, "Third")).saveAll()

        assertEquals("Ana", KidRepository().queryFirst(KidOneFilter)?.name)
    }

    @Test
    fun dailyByDateFilterMatchesDayMonthAndYear() {
        DailyRepository().delete { }
        // Each decoy differs from 2026/11/17 in exactly one field: id 2 by day, id 3 by month and
        // id 4 by year. A filter that skipped any one field would also return that row.
        listOf(
            DailyRepository(1, 2026, 11, 17), DailyRepository(2, 2026, 11, 16),
            DailyRepository(3, 2026, 10, 17), DailyRepository(4, 2025, 11, 17)
        ).saveAll()

        assertEquals(listOf(1L), DailyRepository().query(DailyByDateFilter(2026, 11, 17)).map { it.id })
    }

    @Test
    fun deletePlayTimeTaskDeletesOnlyThatDay() {
        PlayTimeGroupAppRepository().delete { }
        listOf(
            PlayTimeGroupAppRepository(1, day = DayOfWeek.Monday.day),
            PlayTimeGroupAppRepository(2, day = DayOfWeek.Tuesday.day),
            PlayTimeGroupAppRepository(3, day = PlayTimeGroupAppRepository.allDays)
        ).saveAll()

        // Monday's task must leave both Tuesday's row and the allDays row. Ids are sorted because
        // the order of queryAll is not relied on.
        DeletePlayTimeTask(DayOfWeek.Monday)()
        assertEquals(listOf(2L, 3L), PlayTimeGroupAppRepository().queryAll().mapNotNull { it.id }.sorted())

        // no day: the rows for all days go
        DeletePlayTimeTask(null)()
        assertEquals(listOf(2L), PlayTimeGroupAppRepository().queryAll().map { it.id })
    }

    @Test
    fun statsAreReadFromTheAskedKidsEvents() {
        EventRepository().delete { }
        // Both events fall in hour 10 of the previous day, five minutes apart, so the expected
        // foreground time is 5 × 60 × 1000 = 300000 ms.
        val yesterday = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, -1); set(Calendar.HOUR_OF_DAY, 10) }
        val repository = RepositoryService()
        repository.saveEvent(Event(2, EventAction.ResumeLauncherAction, "", yesterday.time)).unsafeRunSync()
        yesterday.add(Calendar.MINUTE, 5)
        repository.saveEvent(Event(2, EventAction.TurnOffScreenAction, "", yesterday.time)).unsafeRunSync()

        // getStat gets kid id 2, the same id used for both events, and the calendar already moved
        // on by five minutes, which is still the same day.
        val stat = EventsService().getStat(2, yesterday, emptyList()).unsafeRunSync()
        assertEquals(listOf(300000L), stat?.apps?.map { it.totalTimeInForeground })
    }
}
