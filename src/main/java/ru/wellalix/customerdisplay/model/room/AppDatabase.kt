/*
 * Declares the Room database over nine entity tables at schema version 7 and hands out one DAO per
 * table. Room generates the bodies of the abstract getters, and the properties below only forward
 * to them. Database.kt builds this with destructive fallback, so raising the version without a
 * migration drops all stored rows.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Database
import androidx.room.RoomDatabase

import ru.wellalix.customerdisplay.model.entities.AdFile
import ru.wellalix.customerdisplay.model.entities.AdReport
import ru.wellalix.customerdisplay.model.entities.Event
import ru.wellalix.customerdisplay.model.entities.QuestionnaireReport
import ru.wellalix.customerdisplay.model.entities.Schedule
import ru.wellalix.customerdisplay.model.entities.Setting
import ru.wellalix.customerdisplay.model.entities.Shop
import ru.wellalix.customerdisplay.model.entities.Stats
import ru.wellalix.customerdisplay.model.pojo.Question

/**
 * Any change to an entity's columns needs this version raised, or Room refuses to open the
 * existing file.
 */
@Database(version = 7, entities = [AdReport::class, QuestionnaireReport::class,
    Setting::class, Shop::class, Schedule::class, Stats::class, Event::class, Question::class, AdFile::class], exportSchema = false)
abstract class AppDatabase : RoomDatabase() {
    abstract fun getStatsDAO(): StatsDAO
    abstract fun getSettingsDao(): SettingsDAO
    abstract fun getAdReportDAO(): AdReportDAO
    abstract fun getShopsDao(): ShopsDAO
    abstract fun getScheduleDAO(): ScheduleDAO
    abstract fun getQuestionnaireDAO(): QuestionnaireDAO
    abstract fun getEventsDao(): EventsDAO
    abstract fun getAdDao(): AdFileDAO
    abstract fun getQuestionnaireReportDAO(): QuestionnaireReportDAO

    val statsDAO: StatsDAO @JvmName("statsDAO") get() = getStatsDAO()
    val settingsDao: SettingsDAO @JvmName("settingsDao") get() = getSettingsDao()
    val adReportDAO: AdReportDAO @JvmName("adReportDAO") get() = getAdReportDAO()
    val shopsDao: ShopsDAO @JvmName("shopsDao") get() = getShopsDao()
    val scheduleDAO: ScheduleDAO @JvmName("scheduleDAO") get() = getScheduleDAO()
    val questionnaireDAO: QuestionnaireDAO @JvmName("questionnaireDAO") get() = getQuestionnaireDAO()
    val adDao: AdFileDAO @JvmName("adDao") get() = getAdDao()
    val questionnaireReportDAO: QuestionnaireReportDAO @JvmName("questionnaireReportDAO") get() = getQuestionnaireReportDAO()
}
