/*
 * Stores QuestionnaireReport rows in the QuestionnaireReport table, keeping the answers list in
 * one text column through Converters. The constructor builds the insert, delete and update
 * adapters and a shared DELETE statement once, and every call reuses them. Each write method runs
 * its adapter inside a database transaction that commits only if no exception escapes before
 * setTransactionSuccessful. The read methods return RxJava types whose callables run the SELECT
 * only when subscribed. They map each cursor row back to a QuestionnaireReport and close the
 * cursor in a finally block.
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

import ru.wellalix.customerdisplay.model.converters.Converters;
import ru.wellalix.customerdisplay.model.entities.QuestionnaireReport;

@SuppressWarnings("unchecked")
public final class QuestionnaireReportDAO_Impl implements QuestionnaireReportDAO {
  /**
   * Database that every adapter, shared statement and query here runs against, and whose
   * transactions the write methods open and close.
   */
  private final RoomDatabase __db;

  /**
   * Upsert adapter: with INSERT OR REPLACE, a new row that conflicts on a unique key removes the
   * old row first, so inserting an existing report overwrites it instead of failing.
   */
  private final EntityInsertionAdapter __insertionAdapterOfQuestionnaireReport;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfQuestionnaireReport;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfQuestionnaireReport;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public QuestionnaireReportDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestionnaireReport = new EntityInsertionAdapter<QuestionnaireReport>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `QuestionnaireReport`(`id`,`answertime`,`answers`) VALUES (?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionnaireReport value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAnswertime());
        // The answers list is turned into one string. A null result is bound as SQL NULL, because
        // bindString does not accept null.
        final String _tmp;
        _tmp = Converters.fromAnswersReportsList(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
      }
    };
    // The WHERE needs both id and answertime to match, so a report with the same id but a
    // different answertime leaves the stored row in place.
    this.__deletionAdapterOfQuestionnaireReport = new EntityDeletionOrUpdateAdapter<QuestionnaireReport>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `QuestionnaireReport` WHERE `id` = ? AND `answertime` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionnaireReport value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAnswertime());
      }
    };
    this.__updateAdapterOfQuestionnaireReport = new EntityDeletionOrUpdateAdapter<QuestionnaireReport>(__db) {
      @Override
      public String createQuery() {
        // Parameters 1 to 3 carry the new values and 4 to 5 the key, both read from the same
        // object. For example, a report with id 3 and answertime 1000 rewrites the row keyed (3,
        // 1000), or changes nothing if no such row exists. OR ABORT makes a constraint violation
        // throw.
        return "UPDATE OR ABORT `QuestionnaireReport` SET `id` = ?,`answertime` = ?,`answers` = ? WHERE `id` = ? AND `answertime` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, QuestionnaireReport value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getAnswertime());
        final String _tmp;
        _tmp = Converters.fromAnswersReportsList(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        stmt.bindLong(4, value.getId());
        stmt.bindLong(5, value.getAnswertime());
      }
    };
    // Compiled once and handed out through acquire and release, so repeated clear calls reuse one
    // statement.
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM QuestionnaireReport";
        return _query;
      }
    };
  }

  @Override
  public void insert(QuestionnaireReport... reports) {
    // All reports are written in one transaction: if any insert throws, endTransaction runs
    // without the success mark and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfQuestionnaireReport.insert(reports);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(QuestionnaireReport... reports) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per report and sums the affected rows. Deleting three
      // reports of which two are stored returns 2.
      _total +=__deletionAdapterOfQuestionnaireReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(QuestionnaireReport... reports) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // A constraint failure thrown by UPDATE OR ABORT skips setTransactionSuccessful, so the
      // whole batch is rolled back rather than partly applied.
      _total +=__updateAdapterOfQuestionnaireReport.handleMultiple(reports);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction and released only after endTransaction in
    // the finally block, so it goes back to the pool even when the delete fails.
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
  public Single<QuestionnaireReport> getQuestionnaireReport(final int id) {
    // The id is bound now, but the query runs only when the Single is subscribed, and again on
    // each new subscription.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM QuestionnaireReport WHERE id = ? LIMIT 1", 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return Single.fromCallable(new Callable<QuestionnaireReport>() {
      // The statement is released only when the callable is garbage-collected, because every
      // subscription reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public QuestionnaireReport call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAnswertime = _cursor.getColumnIndexOrThrow("answertime");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final QuestionnaireReport _result;
          // With LIMIT 1 at most one row comes back, and moveToFirst is false when no report has
          // this id.
          if(_cursor.moveToFirst()) {
            _result = new QuestionnaireReport();
            _result.setId(_cursor.getInt(_cursorIndexOfId));
            _result.setAnswertime(_cursor.getLong(_cursorIndexOfAnswertime));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _result.setAnswers(Converters.toAnswersReportsList(_tmp));
          } else {
            _result = null;
          }
          // A Single cannot emit null, so a missing id reaches subscribers as an
          // EmptyResultSetException error carrying the SQL text.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }
    });
  }

  @Override
  public Single<List<QuestionnaireReport>> getAllReports() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM QuestionnaireReport", 0);
    return Single.fromCallable(new Callable<List<QuestionnaireReport>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<QuestionnaireReport> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAnswertime = _cursor.getColumnIndexOrThrow("answertime");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          // Capacity is taken from the row count. An empty table yields an empty list, not an
          // error.
          final List<QuestionnaireReport> _result = new ArrayList<QuestionnaireReport>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuestionnaireReport _item;
            _item = new QuestionnaireReport();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setAnswertime(_cursor.getLong(_cursorIndexOfAnswertime));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _item.setAnswers(Converters.toAnswersReportsList(_tmp));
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
  public Flowable<List<QuestionnaireReport>> getQuestionnaireReportList() {
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM QuestionnaireReport", 0);
    // RxRoom emits this query's result on subscription and runs it again whenever Room sees a
    // write to the QuestionnaireReport table, such as insert or clear.
    return RxRoom.createFlowable(__db, new String[]{"QuestionnaireReport"}, new Callable<List<QuestionnaireReport>>() {
      @Override
      protected void finalize() {
        _statement.release();
      }

      @Override
      public List<QuestionnaireReport> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAnswertime = _cursor.getColumnIndexOrThrow("answertime");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final List<QuestionnaireReport> _result = new ArrayList<QuestionnaireReport>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final QuestionnaireReport _item;
            _item = new QuestionnaireReport();
            _item.setId(_cursor.getInt(_cursorIndexOfId));
            _item.setAnswertime(_cursor.getLong(_cursorIndexOfAnswertime));
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _item.setAnswers(Converters.toAnswersReportsList(_tmp));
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
