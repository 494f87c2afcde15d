/*
 * Lazily builds one shared Room database.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Room

import ru.wellalix.customerdisplay.CDApp

object Database {

    /**
     * CDApp.customerDisplayApp must be set before first access. The default lock of lazy lets only
     * one thread build the database.
     */
    val roomDatabase by lazy {
        Room.databaseBuilder(CDApp.customerDisplayApp.applicationContext, AppDatabase::class.java, "customer-display-database")
            .fallbackToDestructiveMigration()
            .build()
    }
}
