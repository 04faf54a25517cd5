/*
 * Sets up the app's local Realm database at startup, upgrades its schema and seeds the rows each
 * new data version needs. onCreate builds one configuration, registers it for every repository
 * model and opens the database, which makes Realm run RealmMigrations for any schema steps. It
 * then compares a stored data version with databaseVersion and, if they differ, runs
 * requiredDatabaseChanges before storing the new number. Schema work happens in migrate, while row
 * inserts and updates run afterwards through the typed repository classes, in onCreate or on a
 * delayed timer.
 */
package com.bramerex

import akme.addReloadUi
import akme.getCurrentDatabaseVersion
import akme.logD
import akme.logE
import akme.setCurrentDatabaseVersion
import akme.zipIndex
import androidx.multidex.MultiDexApplication
import arrow.core.Either
import com.bramerex.models.AppPromotedRepository
import com.bramerex.models.AppRepository
import com.bramerex.models.ColorByNumberRepository
import com.bramerex.models.DailyRepository
import com.bramerex.models.EventRepository
import com.bramerex.models.GroupAppRepository
import com.bramerex.models.ImageAlbumRepository
import com.bramerex.models.ImageAlbumType
import com.bramerex.models.KidRepository
import com.bramerex.models.BrameRexAppRepository
import com.bramerex.models.ParentMessageRepository
import com.bramerex.models.PlayTimeGroupAppRepository
import com.bramerex.models.ReloadUi
import com.bramerex.models.TemplatePaintRepository
import com.bramerex.models.TemplatePaintType
import com.bramerex.models.VideoRepository
import com.bramerex.services.AlbumService
import com.vicpin.krealmextensions.RealmConfigStore
import com.vicpin.krealmextensions.queryAll
import com.vicpin.krealmextensions.save
import com.vicpin.krealmextensions.saveAll
import io.realm.DynamicRealm
import io.realm.FieldAttribute.PRIMARY_KEY
import io.realm.FieldAttribute.REQUIRED
import io.realm.Realm
import io.realm.RealmConfiguration
import io.realm.RealmMigration
import java.util.Timer
import java.util.TimerTask

class KidsApplication : MultiDexApplication() {

    override fun onCreate() {
        super.onCreate()
        Realm.init(this)

        // The schema version is databaseVersion, so raising that constant both triggers migrate on
        // older files and triggers the data seeding below.
        val config = RealmConfiguration.Builder()
                .name("kids-db")
                .schemaVersion(databaseVersion)
                .migration(RealmMigrations())
                .build()
        // Every repository class is bound to the same configuration, so the extension calls such
        // as save, saveAll and queryAll on any of these models use the "kids-db" file.
        RealmConfigStore.init(AppRepository::class.java, config)
        RealmConfigStore.init(KidRepository::class.java, config)
        RealmConfigStore.init(DailyRepository::class.java, config)
        RealmConfigStore.init(VideoRepository::class.java, config)
        RealmConfigStore.init(EventRepository::class.java, config)
        RealmConfigStore.init(BrameRexAppRepository::class.java, config)
        RealmConfigStore.init(GroupAppRepository::class.java, config)
        RealmConfigStore.init(PlayTimeGroupAppRepository::class.java, config)
        RealmConfigStore.init(ImageAlbumRepository::class.java, config)
        RealmConfigStore.init(TemplatePaintRepository::class.java, config)
        RealmConfigStore.init(AppPromotedRepository::class.java, config)
        RealmConfigStore.init(ColorByNumberRepository::class.java, config)
        RealmConfigStore.init(ParentMessageRepository::class.java, config)
        Realm.setDefaultConfiguration(config)
        // Opening an instance here applies any pending migration before the seeding below writes
        // rows into the new tables.
        Realm.getInstance(config)

        val storedDatabaseVersion = getCurrentDatabaseVersion()
        // The version is stored right after requiredDatabaseChanges returns, so the seeding runs
        // once per upgrade; the photo import in branch 3 is asynchronous and may finish after the
        // new version is stored.
        if (storedDatabaseVersion != databaseVersion) {
            requiredDatabaseChanges(storedDatabaseVersion)
            setCurrentDatabaseVersion(databaseVersion)
        }

    }

    // Seeds the data needed by every version between the stored one and the current one
    private fun requiredDatabaseChanges(storedDatabaseVersion: Long) {
        (storedDatabaseVersion..databaseVersion).forEach {
            // Each number in the inclusive range selects its own branch, and numbers without a
            // branch do nothing, so a jump from 5 to 8 runs only the 7 branch.
            when (it) {
                // Creates group 1, the group that insertData assigns to existing app rows, and
                // gives it one play-time row per listed value, each allowed.
                2L -> {
                    GroupAppRepository(id = 1, name = "default").save()
                    // For each pair, the first value becomes the day and the second becomes the
                    // id, and all rows point at group 1.
                    listOf(100, 2, 5, 4, 3, 6, 7, 1).zipIndex().map {pair ->
                        PlayTimeGroupAppRepository(
                                id  = pair.second.toLong(),
                                day = pair.first,
                                allowed = true,
                                groupId = 1L)
                    }.saveAll()
                }
                3L -> {
                    // unsafeRunAsync does not block, so the template rows below may be saved
                    // before the photo rows.
                    AlbumService().getAlbumPhotos(1).unsafeRunAsync {
                        when (it) {
                            is Either.Right -> {
                                // Each photo becomes a row for kid 1 whose id is its pair's second
                                // value plus one, with the photo's file, date time and nullable
                                // orientation id.
                                it.b.zipIndex().map {pair ->
                                    ImageAlbumRepository(
                                        id = (pair.second + 1).toLong(),
                                        path = pair.first.file,
                                        photoType = ImageAlbumType.Photo.id,
                                        time = pair.first.date.time,
                                        orientation = pair.first.orientation?.id,
                                        kidId = 1L)
                                }.saveAll()
                                // Runs only after the photo rows are saved, so the photo reload is
                                // requested once the data is there.
                                this.baseContext.addReloadUi(ReloadUi.PhotosReloadUi)
                            }
                            is Either.Left -> {
                                "Error getting photos".logE(it.a)}
                        }
                    }
                    (0..9).map { i ->
                        TemplatePaintRepository(id = i.toLong(),
                                data = i.toString(),
                                templateType = TemplatePaintType.TextTemplatePaintType.id)
                    }.saveAll()
                }
                7L -> {
                    AppPromotedRepository(
                        id = 2,
                        appName = "Pixel Craft",
                        packageName = "com.gadestudios.pixel_craft",
                        url = "https://play.google.com/store/apps/details?id=com.gadestudios.pixel_craft",
                        code = "pixelcraft").save()
                }
            }
        }
    }

    /**
     * Closes the default instance, which uses the configuration set in onCreate, before the base
     * class finishes.
     */
    override fun onTerminate() {
        Realm.getDefaultInstance().close()
        super.onTerminate()
    }

    companion object {
        /**
         * Serves as both the Realm schema version and the stored data version, so both upgrade
         * paths key off this one number.
         */
        const val databaseVersion = 8L
    }

    /**
     * Realm calls migrate with the file's old schema version and the new one, here
     * databaseVersion, and each version number in the inclusive range selects the schema step that
     * introduced that version's tables or fields.
     */
    class RealmMigrations : RealmMigration {
        override fun migrate(realm: DynamicRealm, oldVersion: Long, newVersion: Long) {
            val schema = realm.schema
            var insertVersions = listOf<Long>()
            ((oldVersion)..newVersion).forEach {
                "Updating database from $it version".logD()
                when (it) {
                    1L -> {
                        // The table and field names and types must match the model classes, or
                        // Realm will reject the migrated schema when it opens. The id key is added
                        // and then made nullable.
                        schema.create("BrameRexAppRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("kidId", Long::class.java, REQUIRED)
                            addField("code", String::class.java, REQUIRED)
                        }
                    }
                    2L -> {
                        schema.create("GroupAppRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("kidId", Long::class.java, REQUIRED)
                            addField("name", String::class.java, REQUIRED)
                        }
                        // These groupId fields are added to existing tables, so existing rows get
                        // Realm's default of 0 until insertData sets them to group 1.
                        schema["BrameRexAppRepository"]?.addField("groupId", Long::class.java, REQUIRED)
                        schema["AppRepository"]?.addField("groupId", Long::class.java, REQUIRED)
                        schema.create("PlayTimeGroupAppRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("playTimeLimit", Int::class.java, REQUIRED)
                            addField("day", Int::class.java, REQUIRED)
                            addField("allowed", Boolean::class.java, REQUIRED)
                            addField("groupId", Long::class.java, REQUIRED)
                        }
                        // Version 2 is the only version whose migration queues a later data pass,
                        // because it adds groupId to tables that already have rows.
                        insertVersions += it
                    }
                    3L -> {
                        schema.create("ImageAlbumRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("path", String::class.java, REQUIRED)
                            addField("photoType", Int::class.java, REQUIRED)
                            addField("time", Long::class.java, REQUIRED)
                            // Orientation is the one optional column, matching the nullable
                            // orientation id that branch 3 of requiredDatabaseChanges stores.
                            addField("orientation", Int::class.java)?.setNullable("orientation", true)
                            addField("kidId", Long::class.java, REQUIRED)
                        }
                        schema.create("TemplatePaintRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("data", String::class.java, REQUIRED)
                            addField("templateType", Int::class.java, REQUIRED)
                        }
                    }
                    4L -> {
                        schema.create("AppPromotedRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("appName", String::class.java, REQUIRED)
                            addField("packageName", String::class.java, REQUIRED)
                            addField("url", String::class.java, REQUIRED)
                            addField("code", String::class.java, REQUIRED)
                            addField("status", String::class.java, REQUIRED)
                        }
                    }
                    5L -> {
                        schema.create("ColorByNumberRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("jsonName", String::class.java, REQUIRED)
                            addField("jsonGame", String::class.java, REQUIRED)
                        }
                    }
                    7L -> {
                        schema.create("ParentMessageRepository")?.run {
                            addField("id", Long::class.java, PRIMARY_KEY)?.setNullable("id", true)
                            addField("message", String::class.java, REQUIRED)
                            addField("playState", String::class.java, REQUIRED)
                            addField("typeMessage", String::class.java, REQUIRED)
                        }
                    }
                }
            }
            // Data updates for the migrated versions run two seconds later, outside the migration
            if (insertVersions.isNotEmpty()) {
                // The timer is not a daemon, so its thread stays alive until cancel is called
                // after the queued inserts run.
                val timer = Timer("InsertVersions", false)
                // The task runs 2000 milliseconds later on the timer thread, outside migrate. This
                // matters because insertData works through typed repository classes and their
                // extension calls, while migrate only has the DynamicRealm.
                timer.schedule(object : TimerTask() {
                    override fun run() {
                        insertVersions.forEach {
                            insertData(it)
                        }
                        // Cancelling after the single run ends the non-daemon timer thread, so it
                        // does not stay alive once its work is done.
                        timer.cancel()
                    }
                }, 2000)
            }
        }

        /**
         * Only version 2 has a branch here. It moves every AppRepository and BrameRexAppRepository
         * row into group 1, the default group that requiredDatabaseChanges saves for version 2.
         */
        private fun insertData(version: Long) {
            "Updating data on database from $version version".logD()
            when (version) {
                2L -> {
                    AppRepository().queryAll().map {
                        it.groupId = 1
                        it
                    }.saveAll()
                    BrameRexAppRepository().queryAll().map {
                        it.groupId = 1
                        it
                    }.saveAll()
                }
            }
        }
    }
}
