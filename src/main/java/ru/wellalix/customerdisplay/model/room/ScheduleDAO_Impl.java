/*
 * Stores Schedule rows, each with date, day and time ranges held as longs plus an int id. The
 * constructor prepares insert, delete and update adapters and a shared DELETE-all statement, and
 * each write method runs inside a transaction that commits only when nothing throws. saveSchedule
 * wraps the inherited implementation in one such transaction. Reads rebuild each Schedule through
 * its six-value constructor and then set the id. They run once per Single subscription, or
 * repeatedly through a Flowable that re-queries when the Schedule table changes.
 */
package ru.wellalix.customerdisplay.model.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.RxRoom;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Flowable;
import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.wellalix.customerdisplay.model.entities.Schedule;

@SuppressWarnings("unchecked")
public final class ScheduleDAO_Impl extends ScheduleDAO {
  /**
   * Database shared by all adapters, statements and queries, and owner of the transactions begun
   * here.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSchedule;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSchedule;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSchedule;

  /**
   * Shared DELETE-all statement that clearAll acquires and releases around each run.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ScheduleDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSchedule = new EntityInsertionAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL and keeps any other id. For example, id 0 is stored as
        // NULL and id 7 stays 7, where OR REPLACE overwrites a row that conflicts on it.
        return "INSERT OR REPLACE INTO `Schedule`(`id`,`date_from`,`date_to`,`day_from`,`day_to`,`time_from`,`time_to`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Schedule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDate_from());
        stmt.bindLong(3, value.getDate_to());
        stmt.bindLong(4, value.getDay_from());
        stmt.bindLong(5, value.getDay_to());
        stmt.bindLong(6, value.getTime_from());
        stmt.bindLong(7, value.getTime_to());
      }
    };
    this.__deletionAdapterOfSchedule = new EntityDeletionOrUpdateAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // Only the id is matched, so the range fields of the passed object do not affect which row
        // is deleted.
        return "DELETE FROM `Schedule` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Schedule value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfSchedule = new EntityDeletionOrUpdateAdapter<Schedule>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 7 are the new values and parameter 8 is the WHERE key. Both ids come
        // from the same object, so the row is found by its current id.
        return "UPDATE OR ABORT `Schedule` SET `id` = ?,`date_from` = ?,`date_to` = ?,`day_from` = ?,`day_to` = ?,`time_from` = ?,`time_to` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Schedule value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getDate_from());
        stmt.bindLong(3, value.getDate_to());
        stmt.bindLong(4, value.getDay_from());
        stmt.bindLong(5, value.getDay_to());
        stmt.bindLong(6, value.getTime_from());
        stmt.bindLong(7, value.getTime_to());
        stmt.bindLong(8, value.getId());
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Schedule";
        return _query;
      }
    };
  }

  @Override
  public void insert(Schedule... schedules) {
    // Every schedule is inserted in one transaction, so a failure on any of them keeps none.
    __db.beginTransaction();
    try {
      __insertionAdapterOfSchedule.insert(schedules);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Schedule... schedules) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Sums rows affected across all passed schedules. One that matches no stored id adds 0.
      _total +=__deletionAdapterOfSchedule.handleMultiple(schedules);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Schedule... schedules) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfSchedule.handleMultiple(schedules);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Whatever the inherited saveSchedule does on this database runs inside this outer transaction.
   * The begin and end pairs of the insert, delete or clear methods it calls nest inside it, and
   * everything commits together at the outer endTransaction.
   */
  @Override
  public void saveSchedule(final List<Schedule> scheduleList) {
    __db.beginTransaction();
    try {
      super.saveSchedule(scheduleList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clearAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // Returns how many rows were deleted, for example 4 for a table of four schedules and 0 for
      // an empty one.
      int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Release happens after endTransaction in finally, so the statement is returned even if the
      // delete throws.
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public Single<List<Schedule>> getListSchedule() {
    // Runs only on subscription, and each new subscriber queries again.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Schedule", 0);
    return Single.fromCallable(new Callable<List<Schedule>>() {
      // Released only when the callable is garbage-collected, since every subscription reuses the
      // statement.
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Schedule> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDateFrom = _cursor.getColumnIndexOrThrow("date_from");
          final int _cursorIndexOfDateTo = _cursor.getColumnIndexOrThrow("date_to");
          final int _cursorIndexOfDayFrom = _cursor.getColumnIndexOrThrow("day_from");
          final int _cursorIndexOfDayTo = _cursor.getColumnIndexOrThrow("day_to");
          final int _cursorIndexOfTimeFrom = _cursor.getColumnIndexOrThrow("time_from");
          final int _cursorIndexOfTimeTo = _cursor.getColumnIndexOrThrow("time_to");
          // Pre-sized to the row count. An empty table gives an empty list.
          final List<Schedule> _result = new ArrayList<Schedule>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Schedule _item;
            final long _tmpDate_from;
            _tmpDate_from = _cursor.getLong(_cursorIndexOfDateFrom);
            final long _tmpDate_to;
            _tmpDate_to = _cursor.getLong(_cursorIndexOfDateTo);
            final long _tmpDay_from;
            _tmpDay_from = _cursor.getLong(_cursorIndexOfDayFrom);
            final long _tmpDay_to;
            _tmpDay_to = _cursor.getLong(_cursorIndexOfDayTo);
            final long _tmpTime_from;
            _tmpTime_from = _cursor.getLong(_cursorIndexOfTimeFrom);
            final long _tmpTime_to;
            _tmpTime_to = _cursor.getLong(_cursorIndexOfTimeTo);
            // The constructor takes only the six range values, so the id is assigned afterwards
            // with setId.
            _item = new Schedule(_tmpDate_from,_tmpDate_to,_tmpDay_from,_tmpDay_to,_tmpTime_from,_tmpTime_to);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Flowable<List<Schedule>> getSchedule() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM Schedule", 0);
    // RxRoom emits the full list on subscription and re-queries whenever Room reports a write to
    // the Schedule table, such as after saveSchedule or clearAll.
    return RxRoom.createFlowable(__db, new String[]{"Schedule"}, new Callable<List<Schedule>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<Schedule> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          // Column indexes are looked up by name once per run, and getColumnIndexOrThrow fails the
          // stream if a column is missing.
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfDateFrom = _cursor.getColumnIndexOrThrow("date_from");
          final int _cursorIndexOfDateTo = _cursor.getColumnIndexOrThrow("date_to");
          final int _cursorIndexOfDayFrom = _cursor.getColumnIndexOrThrow("day_from");
          final int _cursorIndexOfDayTo = _cursor.getColumnIndexOrThrow("day_to");
          final int _cursorIndexOfTimeFrom = _cursor.getColumnIndexOrThrow("time_from");
          final int _cursorIndexOfTimeTo = _cursor.getColumnIndexOrThrow("time_to");
          final List<Schedule> _result = new ArrayList<Schedule>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Schedule _item;
            final long _tmpDate_from;
            _tmpDate_from = _cursor.getLong(_cursorIndexOfDateFrom);
            final long _tmpDate_to;
            _tmpDate_to = _cursor.getLong(_cursorIndexOfDateTo);
            final long _tmpDay_from;
            _tmpDay_from = _cursor.getLong(_cursorIndexOfDayFrom);
            final long _tmpDay_to;
            _tmpDay_to = _cursor.getLong(_cursorIndexOfDayTo);
            final long _tmpTime_from;
            _tmpTime_from = _cursor.getLong(_cursorIndexOfTimeFrom);
            final long _tmpTime_to;
            _tmpTime_to = _cursor.getLong(_cursorIndexOfTimeTo);
            _item = new Schedule(_tmpDate_from,_tmpDate_to,_tmpDay_from,_tmpDay_to,_tmpTime_from,_tmpTime_to);
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }
}
