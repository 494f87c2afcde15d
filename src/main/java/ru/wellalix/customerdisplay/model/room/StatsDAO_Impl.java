/*
 * Maps rows of the `Stats` table (columns `id`, `total`, `completed`) to and from `Stats` objects
 * for the `StatsDAO` interface. The constructor builds one statement adapter per write operation
 * over the shared `RoomDatabase`. Each write method wraps its adapter in a transaction on that
 * database. The read methods bind their query when they are called but run it only when the
 * returned RxJava `Single` or `Flowable` is subscribed. The `Flowable` variant re-queries after
 * later writes to the table.
 */
package ru.wellalix.customerdisplay.model.room;

import android.database.Cursor;

import androidx.room.EmptyResultSetException;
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

import ru.wellalix.customerdisplay.model.entities.Stats;

@SuppressWarnings("unchecked")
public final class StatsDAO_Impl implements StatsDAO {
  /**
   * Shared by every adapter and query below, and every write method opens its transaction on it,
   * so all of them see one connection's view of the table.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting a `Stats` whose id already exists overwrites that row
   * instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfStats;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfStats;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfStats;

  /**
   * One compiled DELETE statement that `clear` borrows with acquire and returns with release on
   * each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfClear;

  public StatsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfStats = new EntityInsertionAdapter<Stats>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Stats`(`id`,`total`,`completed`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Stats value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTotal());
        stmt.bindLong(3, value.getCompleted());
      }
    };
    this.__deletionAdapterOfStats = new EntityDeletionOrUpdateAdapter<Stats>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Stats` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Stats value) {
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfStats = new EntityDeletionOrUpdateAdapter<Stats>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail the statement and throw, which rolls back the
        // enclosing transaction in `update`.
        return "UPDATE OR ABORT `Stats` SET `id` = ?,`total` = ?,`completed` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Stats value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getTotal());
        stmt.bindLong(3, value.getCompleted());
        // The fourth placeholder is the WHERE key. It takes the same `getId()` as the first, so an
        // update rewrites `total` and `completed` but never moves a row to another id.
        stmt.bindLong(4, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Stats";
        return _query;
      }
    };
  }

  @Override
  public void insert(Stats... entities) {
    // All entities go in one transaction, so if any insert throws, `setTransactionSuccessful` is
    // skipped and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfStats.insert(entities);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Stats... entities) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // `handleMultiple` sums the rows each delete touched; an entity with no matching id adds 0,
      // so deleting two `Stats` where only one exists returns 1.
      _total +=__deletionAdapterOfStats.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Stats... entities) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfStats.handleMultiple(entities);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction and released after `endTransaction` in the
    // finally block, so it is returned even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Single<Stats> getStats(int id) {
    final String _sql = "SELECT * FROM Stats WHERE id = ?  LIMIT 1";
    // The id is bound now, but the query only runs inside `call()` at subscription, and every
    // subscription reuses this same bound statement.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Single.fromCallable(new Callable<Stats>() {
      @Override
      public Stats call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfCompleted = _cursor.getColumnIndexOrThrow("completed");
          final Stats _result;
          // No matching row leaves `_result` null, which is turned into `EmptyResultSetException`
          // below. The `Single` therefore signals an error rather than emitting null.
          if(_cursor.moveToFirst()) {
            _result = new Stats();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setTotal(_cursor.getInt(_cursorIndexOfTotal));
            // `completed` is read as a long while `id` and `total` are read as ints.
            _result.setCompleted(_cursor.getLong(_cursorIndexOfCompleted));
          } else {
            _result = null;
          }
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The pooled statement is handed back only when this callable is finalized, so it stays held
      // for as long as the returned `Single` is reachable.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Stats>> getAllReports() {
    final String _sql = "SELECT * FROM Stats";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<Stats>>() {
      @Override
      public List<Stats> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfCompleted = _cursor.getColumnIndexOrThrow("completed");
          // The list is sized to the row count. An empty table yields an empty list, not an error
          // as in `getStats`.
          final List<Stats> _result = new ArrayList<Stats>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Stats _item;
            _item = new Stats();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setTotal(_cursor.getInt(_cursorIndexOfTotal));
            _item.setCompleted(_cursor.getLong(_cursorIndexOfCompleted));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<Stats>> getStatsReportList() {
    final String _sql = "SELECT * FROM Stats";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Registers on the `Stats` table so the callable is run again, and a fresh list emitted,
    // whenever a write invalidates that table.
    return RxRoom.createFlowable(__db, new String[]{"Stats"}, new Callable<List<Stats>>() {
      @Override
      public List<Stats> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfTotal = _cursor.getColumnIndexOrThrow("total");
          final int _cursorIndexOfCompleted = _cursor.getColumnIndexOrThrow("completed");
          final List<Stats> _result = new ArrayList<Stats>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Stats _item;
            _item = new Stats();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setTotal(_cursor.getInt(_cursorIndexOfTotal));
            _item.setCompleted(_cursor.getLong(_cursorIndexOfCompleted));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // As in the other reads, the statement lives until this callable is finalized, because each
      // re-query after an invalidation needs it again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
