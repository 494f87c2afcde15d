/*
 * Implements EventsDAO on Room. The constructor builds one insert, one delete and one update
 * adapter plus a shared delete-all statement over the Event table. Each write method runs inside a
 * beginTransaction/setTransactionSuccessful/endTransaction block, so a batch commits as a whole or
 * rolls back. getAllEvents returns a Single that runs its query only when subscribed. The content
 * and itemFilter columns pass through Converters as strings in both directions, so each converter
 * pair must round-trip for rows to read back unchanged.
 */
package ru.wellalix.customerdisplay.model.room;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.sqlite.db.SupportSQLiteStatement;

import io.reactivex.Single;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import ru.wellalix.customerdisplay.model.converters.Converters;
import ru.wellalix.customerdisplay.model.entities.Content;
import ru.wellalix.customerdisplay.model.entities.Event;
import ru.wellalix.customerdisplay.model.entities.ItemFilter;

@SuppressWarnings("unchecked")
public final class EventsDAO_Impl implements EventsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfEvent;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfEvent;

  private final SharedSQLiteStatement __preparedStmtOfClear;

  public EventsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfEvent = new EntityInsertionAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) sends NULL instead of 0 for the id, so an Event whose id is still 0 does
        // not claim key 0. Any other id is stored as given, and OR REPLACE then overwrites a row
        // already under that id instead of failing.
        return "INSERT OR REPLACE INTO `Event`(`id`,`event`,`content`,`itemFilter`) VALUES (nullif(?, 0),?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.getId());
        if (value.getEvent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEvent());
        }
        final String _tmp;
        // Content is stored as the string Converters.fromContent returns, and a null result
        // becomes SQL NULL; getAllEvents turns the column back through Converters.toContent.
        _tmp = Converters.fromContent(value.getContent());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = Converters.fromItemFilter(value.getItemFilter());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
      }
    };
    this.__deletionAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Event` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        // Only the id is bound, so deletion matches on the key alone. The other fields of the
        // Event passed in play no part, and an id with no stored row adds 0 to the count.
        stmt.bindLong(1, value.getId());
      }
    };
    this.__updateAdapterOfEvent = new EntityDeletionOrUpdateAdapter<Event>(__db) {
      @Override
      public String createQuery() {
        // The id is bound both as the new value and as the WHERE key, so an update never changes
        // an Event's id. OR ABORT makes a constraint conflict throw, which skips
        // setTransactionSuccessful and rolls back the whole batch.
        return "UPDATE OR ABORT `Event` SET `id` = ?,`event` = ?,`content` = ?,`itemFilter` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Event value) {
        stmt.bindLong(1, value.getId());
        if (value.getEvent() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getEvent());
        }
        final String _tmp;
        _tmp = Converters.fromContent(value.getContent());
        if (_tmp == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = Converters.fromItemFilter(value.getItemFilter());
        if (_tmp_1 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_1);
        }
        stmt.bindLong(5, value.getId());
      }
    };
    this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Event";
        return _query;
      }
    };
  }

  @Override
  public void insert(Event... events) {
    __db.beginTransaction();
    try {
      // All events are written inside one transaction: if any insert throws,
      // setTransactionSuccessful is skipped and endTransaction rolls back the events already
      // written in this call.
      __insertionAdapterOfEvent.insert(events);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Event... events) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // _total is the number of rows handleMultiple reports as affected; for example, deleting
      // three events of which one was never stored returns 2.
      _total +=__deletionAdapterOfEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Event... events) {
    int _total = 0;
    __db.beginTransaction();
    try {
      _total +=__updateAdapterOfEvent.handleMultiple(events);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clear() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back for reuse even when the delete throws.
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
  public Single<List<Event>> getAllEvents() {
    final String _sql = "SELECT * FROM Event ORDER BY id";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Single.fromCallable defers the query until subscription and runs it again on each subscribe,
    // on whatever thread subscribes. The pooled RoomSQLiteQuery is returned only from finalize,
    // not after the query.
    return Single.fromCallable(new Callable<List<Event>>() {
      @Override
      public List<Event> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
          final int _cursorIndexOfEvent = _cursor.getColumnIndexOrThrow("event");
          final int _cursorIndexOfContent = _cursor.getColumnIndexOrThrow("content");
          final int _cursorIndexOfItemFilter = _cursor.getColumnIndexOrThrow("itemFilter");
          final List<Event> _result = new ArrayList<Event>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final Event _item;
            final String _tmpEvent;
            _tmpEvent = _cursor.getString(_cursorIndexOfEvent);
            final Content _tmpContent;
            final String _tmp;
            _tmp = _cursor.getString(_cursorIndexOfContent);
            _tmpContent = Converters.toContent(_tmp);
            final ItemFilter _tmpItemFilter;
            final String _tmp_1;
            _tmp_1 = _cursor.getString(_cursorIndexOfItemFilter);
            _tmpItemFilter = Converters.toItemFilter(_tmp_1);
            // The constructor takes only event, content and itemFilter, so the id read from the
            // row is set afterwards.
            _item = new Event(_tmpEvent,_tmpContent,_tmpItemFilter);
            final long _tmpId;
            _tmpId = _cursor.getLong(_cursorIndexOfId);
            _item.setId(_tmpId);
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
