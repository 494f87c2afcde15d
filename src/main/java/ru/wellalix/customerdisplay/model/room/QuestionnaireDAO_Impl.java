/*
 * Implements QuestionnaireDAO on Room for the Question table. Writes go through insert, delete and
 * update adapters built once in the constructor, each called inside its own transaction, and two
 * shared statements delete either one questionnaire's rows or the whole table. getQuestionnaires
 * returns a Flowable that re-runs whenever the Question table changes, while getQuestionnaireById
 * returns a Single that queries once per subscription. Both readers map a row to a Question the
 * same way, so a column change must be made in every bind and in both mappers.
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

import ru.wellalix.customerdisplay.model.converters.Converters;
import ru.wellalix.customerdisplay.model.pojo.Answer;
import ru.wellalix.customerdisplay.model.pojo.Question;

/**
 * Data access for Question rows, keyed by (id, idQuestionnaire). The questionnaire id of the
 * DAO's queries is the idQuestionnaire column.
 */
@SuppressWarnings("unchecked")
public final class QuestionnaireDAO_Impl implements QuestionnaireDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfQuestion;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfQuestion;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfQuestion;

  /**
   * Shared statement for deleteQuestionnaireById; its single parameter is rebound on each call.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteQuestionnaireById;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public QuestionnaireDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfQuestion = new EntityInsertionAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // Every column is bound as given, id included, so no key is generated here. OR REPLACE
        // makes a question whose key is already stored overwrite that row instead of failing.
        return "INSERT OR REPLACE INTO `Question`(`name`,`idQuestionnaire`,`id`,`answers`,`evaluationObjectPresentation`,`isUseTemplate`,`timeStamp`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Question value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        // Both key parts are bound as plain longs, so an id of 0 is stored as 0; there is no
        // nullif step here as there is in the Event insert.
        stmt.bindLong(2, value.getIdQuestionnaire());
        stmt.bindLong(3, value.getId());
        final String _tmp;
        // The answers list is stored as one string from Converters.fromAnswersList, and a null
        // result is stored as SQL NULL; the readers restore it through Converters.toAnswersList.
        _tmp = Converters.fromAnswersList(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getEvaluationObjectPresentation() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEvaluationObjectPresentation());
        }
        final int _tmp_1;
        // The boolean is stored as 1 or 0, and the readers treat any non-zero value as true.
        _tmp_1 = value.isUseTemplate() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindLong(7, value.getTimeStamp());
      }
    };
    this.__deletionAdapterOfQuestion = new EntityDeletionOrUpdateAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // Both key parts must match, so deleting question 3 of questionnaire 1 leaves question 3
        // of questionnaire 2 in place.
        return "DELETE FROM `Question` WHERE `id` = ? AND `idQuestionnaire` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Question value) {
        stmt.bindLong(1, value.getId());
        stmt.bindLong(2, value.getIdQuestionnaire());
      }
    };
    this.__updateAdapterOfQuestion = new EntityDeletionOrUpdateAdapter<Question>(__db) {
      @Override
      public String createQuery() {
        // SET and WHERE take id and idQuestionnaire from the same object, so an update cannot move
        // a question to another key. After changing idQuestionnaire from 1 to 2 on a Question,
        // update looks for the row keyed (id, 2) and leaves (id, 1) untouched, and it returns 0 if
        // no such row exists.
        return "UPDATE OR ABORT `Question` SET `name` = ?,`idQuestionnaire` = ?,`id` = ?,`answers` = ?,`evaluationObjectPresentation` = ?,`isUseTemplate` = ?,`timeStamp` = ? WHERE `id` = ? AND `idQuestionnaire` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Question value) {
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getIdQuestionnaire());
        stmt.bindLong(3, value.getId());
        final String _tmp;
        _tmp = Converters.fromAnswersList(value.getAnswers());
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp);
        }
        if (value.getEvaluationObjectPresentation() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getEvaluationObjectPresentation());
        }
        final int _tmp_1;
        _tmp_1 = value.isUseTemplate() ? 1 : 0;
        stmt.bindLong(6, _tmp_1);
        stmt.bindLong(7, value.getTimeStamp());
        stmt.bindLong(8, value.getId());
        stmt.bindLong(9, value.getIdQuestionnaire());
      }
    };
    this.__preparedStmtOfDeleteQuestionnaireById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Question WHERE idQuestionnaire = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Question";
        return _query;
      }
    };
  }

  @Override
  public void insert(Question... questions) {
    __db.beginTransaction();
    try {
      // The varargs batch is written in one transaction; a failing row rolls back the rows written
      // before it in this call.
      __insertionAdapterOfQuestion.insert(questions);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void insertAll(List<Question> questionList) {
    __db.beginTransaction();
    try {
      // Uses the same adapter and transaction as insert but takes a List; an empty list writes
      // nothing and commits an empty transaction.
      __insertionAdapterOfQuestion.insert(questionList);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Question... questions) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns the count of rows handleMultiple reports deleted; a question with no matching (id,
      // idQuestionnaire) row adds 0.
      _total +=__deletionAdapterOfQuestion.handleMultiple(questions);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Question... questions) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns the count of rows updated. On a conflict, OR ABORT throws before
      // setTransactionSuccessful, so the whole batch is rolled back.
      _total +=__updateAdapterOfQuestion.handleMultiple(questions);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteQuestionnaireById(int id) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteQuestionnaireById.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // The id is bound afresh before each execution of the shared statement. For an id that has
      // no questions, the delete removes 0 rows and still commits.
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteQuestionnaireById.release(_stmt);
    }
  }

  @Override
  public void clear() {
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
  public Flowable<List<Question>> getQuestionnaires() {
    final String _sql = "SELECT * FROM Question";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // RxRoom.createFlowable emits the list when subscribed and queries again after each committed
    // change to the Question table, including writes made through this DAO. Subscribers therefore
    // get every questionnaire's rows again after a change to any one of them.
    return RxRoom.createFlowable(__db, new String[]{"Question"}, new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIdQuestionnaire = _cursor.getColumnIndexOrThrow("idQuestionnaire");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final int _cursorIndexOfEvaluationObjectPresentation = _cursor.getColumnIndexOrThrow("evaluationObjectPresentation");
          final int _cursorIndexOfIsUseTemplate = _cursor.getColumnIndexOrThrow("isUseTemplate");
          final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("timeStamp");
          // The list is sized to the cursor's row count, so an empty table gives an empty list
          // rather than null.
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Question _item;
            // Question is built empty and filled through setters, unlike Event, which takes its
            // fields in the constructor.
            _item = new Question();
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpIdQuestionnaire;
            _tmpIdQuestionnaire = _cursor.getInt(_cursorIndexOfIdQuestionnaire);
            _item.setIdQuestionnaire(_tmpIdQuestionnaire);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final List<Answer> _tmpAnswers;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _tmpAnswers = Converters.toAnswersList(_tmp);
            _item.setAnswers(_tmpAnswers);
            final String _tmpEvaluationObjectPresentation;
            _tmpEvaluationObjectPresentation = _cursor.getString(_cursorIndexOfEvaluationObjectPresentation);
            _item.setEvaluationObjectPresentation(_tmpEvaluationObjectPresentation);
            final boolean _tmpIsUseTemplate;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsUseTemplate);
            _tmpIsUseTemplate = _tmp_1 != 0;
            _item.setUseTemplate(_tmpIsUseTemplate);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            _item.setTimeStamp(_tmpTimeStamp);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released only when this callable is finalized, so it stays held
        // for as long as the Flowable chain keeps the callable reachable.
        _statement.release();
      }
    });
  }

  @Override
  public Single<List<Question>> getQuestionnaireById(int id) {
    // The id is bound once when the Single is built, so every subscription to that Single queries
    // the same questionnaire.
    final String _sql = "SELECT * FROM Question WHERE idQuestionnaire = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // A questionnaire with no rows yields an empty list, not an error. The Single queries once per
    // subscription and does not watch the table.
    return Single.fromCallable(new Callable<List<Question>>() {
      @Override
      public List<Question> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfIdQuestionnaire = _cursor.getColumnIndexOrThrow("idQuestionnaire");
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfAnswers = _cursor.getColumnIndexOrThrow("answers");
          final int _cursorIndexOfEvaluationObjectPresentation = _cursor.getColumnIndexOrThrow("evaluationObjectPresentation");
          final int _cursorIndexOfIsUseTemplate = _cursor.getColumnIndexOrThrow("isUseTemplate");
          final int _cursorIndexOfTimeStamp = _cursor.getColumnIndexOrThrow("timeStamp");
          final List<Question> _result = new ArrayList<Question>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Question _item;
            _item = new Question();
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final int _tmpIdQuestionnaire;
            _tmpIdQuestionnaire = _cursor.getInt(_cursorIndexOfIdQuestionnaire);
            _item.setIdQuestionnaire(_tmpIdQuestionnaire);
            final int _tmpId;
            _tmpId = _cursor.getInt(_cursorIndexOfId);
            _item.setId(_tmpId);
            final List<Answer> _tmpAnswers;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfAnswers);
            _tmpAnswers = Converters.toAnswersList(_tmp);
            _item.setAnswers(_tmpAnswers);
            final String _tmpEvaluationObjectPresentation;
            _tmpEvaluationObjectPresentation = _cursor.getString(_cursorIndexOfEvaluationObjectPresentation);
            _item.setEvaluationObjectPresentation(_tmpEvaluationObjectPresentation);
            final boolean _tmpIsUseTemplate;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsUseTemplate);
            _tmpIsUseTemplate = _tmp_1 != 0;
            _item.setUseTemplate(_tmpIsUseTemplate);
            final long _tmpTimeStamp;
            _tmpTimeStamp = _cursor.getLong(_cursorIndexOfTimeStamp);
            _item.setTimeStamp(_tmpTimeStamp);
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
}
