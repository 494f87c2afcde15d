/*
 * Stores and reads AdReport rows in the AdReports SQLite table through Room. Each write method
 * wraps an adapter or a shared statement in a transaction, and each read maps cursor columns onto
 * a new AdReport through its setters. getAdReport wraps a one-row lookup in an RxJava Single that
 * fails when nothing matches. getAdReportList returns a Flowable that re-runs its query when the
 * table changes. Shared statements are acquired and released around each call, while query
 * statements are released when their callable is finalized.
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

import ru.wellalix.customerdisplay.model.entities.AdReport;

@SuppressWarnings("unchecked")
public final class AdReportDAO_Impl implements AdReportDAO {
  /**
   * The database that every adapter and statement below is bound to; all write methods open and
   * end their transactions on it.
   */
  private final RoomDatabase __db;

  /**
   * Uses INSERT OR REPLACE, so inserting a report whose fileId already has a row replaces that row
   * instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfAdReport;

  /**
   * Matches rows by fileId alone; the other fields of the passed report play no part in the
   * delete.
   */
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAdReport;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAdReport;

  /**
   * Each shared statement is reused across calls; callers pair acquire with release in a finally
   * block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public AdReportDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdReport = new EntityInsertionAdapter<AdReport>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `AdReports`(`fileId`,`contentType`,`displayAmount`,`displayOverallDuration`,`lastDisplayTime`) VALUES (?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdReport value) {
        stmt.bindLong(1, value.getFileId());
        // Only contentType is checked for null; it is stored as SQL NULL, and the other fields are
        // bound as numbers.
        if (value.getContentType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContentType());
        }
        stmt.bindLong(3, value.getDisplayAmount());
        stmt.bindLong(4, value.getDisplayOverallDuration());
        stmt.bindLong(5, value.getLastDisplayTime());
      }
    };
    this.__deletionAdapterOfAdReport = new EntityDeletionOrUpdateAdapter<AdReport>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `AdReports` WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdReport value) {
        stmt.bindLong(1, value.getFileId());
      }
    };
    this.__updateAdapterOfAdReport = new EntityDeletionOrUpdateAdapter<AdReport>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint violation fail this statement rather than replace the
        // conflicting row.
        return "UPDATE OR ABORT `AdReports` SET `fileId` = ?,`contentType` = ?,`displayAmount` = ?,`displayOverallDuration` = ?,`lastDisplayTime` = ? WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdReport value) {
        stmt.bindLong(1, value.getFileId());
        if (value.getContentType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getContentType());
        }
        stmt.bindLong(3, value.getDisplayAmount());
        stmt.bindLong(4, value.getDisplayOverallDuration());
        stmt.bindLong(5, value.getLastDisplayTime());
        // The sixth placeholder repeats fileId for the WHERE clause, so the row found by the
        // report's own fileId is rewritten and fileId itself is set to the same value.
        stmt.bindLong(6, value.getFileId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AdReports WHERE fileId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM AdReports";
        return _query;
      }
    };
  }

  @Override
  public void insert(AdReport... reports) {
    // A multi-report insert is all-or-nothing: if any row throws, endTransaction runs without
    // setTransactionSuccessful and the rows already inserted are rolled back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdReport.insert(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(AdReport... reports) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple sums the rows affected for each report; for example, deleting three reports
      // when one has no stored row returns 2.
      _total += __deletionAdapterOfAdReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(AdReport... reports) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns the number of rows actually changed, so a report with no matching fileId adds 0 to
      // the total.
      _total += __updateAdapterOfAdReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteById(long fileId) {
    // The statement is acquired before the transaction and released only after endTransaction in
    // the finally block, even when execution throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, fileId);
      // Deleting a fileId that is not stored affects no rows and raises nothing; the affected
      // count is discarded.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  @Override
  public void clear() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
    __db.beginTransaction();
    try {
      // The statement has no WHERE clause, so every report row is removed in a single transaction.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClear.release(_stmt);
    }
  }

  @Override
  public Single<AdReport> getAdReport(long fileId) {
    final String _sql = "SELECT * FROM AdReports WHERE fileId = ? LIMIT 1";
    // One argument slot is bound right away, so the Single always looks up this fileId, and the
    // query runs on each subscription rather than when this method is called.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, fileId);
    return Single.fromCallable(new Callable<AdReport>() {
      @Override
      public AdReport call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
          final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
          final int _cursorIndexOfDisplayOverallDuration = _cursor.getColumnIndexOrThrow("displayOverallDuration");
          final int _cursorIndexOfLastDisplayTime = _cursor.getColumnIndexOrThrow("lastDisplayTime");
          final AdReport _result;
          // Together with LIMIT 1 in the SQL, moveToFirst ensures at most one row is read.
          if(_cursor.moveToFirst()) {
            _result = new AdReport();
            final long _tmpFileId;
            _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
            _result.setFileId(_tmpFileId);
            final String _tmpContentType;
            // getString yields null when the stored contentType is NULL, which mirrors how the
            // adapters bind it.
            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            _result.setContentType(_tmpContentType);
            final int _tmpDisplayAmount;
            _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
            _result.setDisplayAmount(_tmpDisplayAmount);
            final long _tmpDisplayOverallDuration;
            _tmpDisplayOverallDuration = _cursor.getLong(_cursorIndexOfDisplayOverallDuration);
            _result.setDisplayOverallDuration(_tmpDisplayOverallDuration);
            final long _tmpLastDisplayTime;
            _tmpLastDisplayTime = _cursor.getLong(_cursorIndexOfLastDisplayTime);
            _result.setLastDisplayTime(_tmpLastDisplayTime);
          } else {
            _result = null;
          }
          // A missing row is reported as an EmptyResultSetException delivered through the Single's
          // error path, because a Single cannot emit null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query object is released only when the callable is garbage-collected, not after each
      // run, so repeated subscriptions can reuse the bound statement.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<List<AdReport>> getAdReportList() {
    final String _sql = "SELECT * FROM AdReports";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom runs the callable on subscription and again whenever a write invalidates the
    // AdReports table, so each change emits a freshly read full list.
    return RxRoom.createFlowable(__db, new String[]{"AdReports"}, new Callable<List<AdReport>>() {
      @Override
      public List<AdReport> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
          final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
          final int _cursorIndexOfDisplayOverallDuration = _cursor.getColumnIndexOrThrow("displayOverallDuration");
          final int _cursorIndexOfLastDisplayTime = _cursor.getColumnIndexOrThrow("lastDisplayTime");
          // The list is sized from the row count; an empty table yields an empty list rather than
          // null or an error.
          final List<AdReport> _result = new ArrayList<AdReport>(_cursor.getCount());
          // The cursor starts before the first row, so moveToNext visits each row exactly once in
          // cursor order.
          while(_cursor.moveToNext()) {
            final AdReport _item;
            _item = new AdReport();
            final long _tmpFileId;
            _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
            _item.setFileId(_tmpFileId);
            final String _tmpContentType;
            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            _item.setContentType(_tmpContentType);
            final int _tmpDisplayAmount;
            _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
            _item.setDisplayAmount(_tmpDisplayAmount);
            final long _tmpDisplayOverallDuration;
            _tmpDisplayOverallDuration = _cursor.getLong(_cursorIndexOfDisplayOverallDuration);
            _item.setDisplayOverallDuration(_tmpDisplayOverallDuration);
            final long _tmpLastDisplayTime;
            _tmpLastDisplayTime = _cursor.getLong(_cursorIndexOfLastDisplayTime);
            _item.setLastDisplayTime(_tmpLastDisplayTime);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Closing in finally releases the cursor even if a column lookup throws for a missing
          // column.
          _cursor.close();
        }
      }

      // As in getAdReport, the pooled query stays alive for the life of the Flowable's callable so
      // that each re-query can reuse it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
