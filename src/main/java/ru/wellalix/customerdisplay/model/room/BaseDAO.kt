/*
 * Shared Room insert, update and delete for any entity type. Update and delete return how many
 * rows they changed.
 */
package ru.wellalix.customerdisplay.model.room

import androidx.room.Delete
import androidx.room.Insert
import androidx.room.Update

interface BaseDAO<in T> {

    @Insert
    fun insert(vararg obj: T)

    @Update
    fun update(vararg obj: T): Int

    @Delete
    fun delete(vararg obj: T): Int
}
