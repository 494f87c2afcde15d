/*
 * Stores AdFile entities in the AdFiles table of a Room database and reads them back. The
 * constructor prepares reusable statement holders bound to one RoomDatabase. Each write method
 * (insert, delete, update, deleteById, clearAll) runs inside its own transaction on that database.
 * Each read maps every column of a row onto a new AdFile through its setters, with booleans stored
 * as 0/1 integers. getAdFileById queries on the calling thread, while the list queries wait until
 * subscription: two return a one-shot Single, and getAdList returns a Flowable that re-queries
 * whenever the AdFiles table changes.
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

import ru.wellalix.customerdisplay.model.entities.AdFile;

/**
 * The adapter fields are raw types and are called with AdFile arrays, which is where the unchecked
 * warnings come from.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AdFileDAO_Impl implements AdFileDAO {
  // Every adapter and shared statement below is created against this database, and all
  // transactions in this class begin and end on it.
  private final RoomDatabase __db;

  // Writes with INSERT OR REPLACE, so an entity that collides with an existing row on a unique or
  // primary key column replaces that row instead of failing the insert.
  private final EntityInsertionAdapter __insertionAdapterOfAdFile;

  // Matches rows by fileId alone; the other fields of the passed entity are ignored when deleting.
  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfAdFile;

  // Rewrites every column of the row whose fileId equals the entity's fileId.
  private final EntityDeletionOrUpdateAdapter __updateAdapterOfAdFile;

  // Holds one compiled statement that is reused across calls; deleteById must acquire it and
  // release it again so the next caller can use it.
  private final SharedSQLiteStatement __preparedStmtOfDeleteById;

  // Same acquire/release rule as the statement above, for a DELETE with no WHERE clause.
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public AdFileDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAdFile = new EntityInsertionAdapter<AdFile>(__db) {
      @Override
      public String createQuery() {
        // The column order here fixes placeholder indexes 1 to 17, and bind below must use exactly
        // these positions; adding a column means changing both places together.
        return "INSERT OR REPLACE INTO `AdFiles`(`name`,`duration`,`from`,`to`,`contentType`,`fileId`,`fileTimestamp`,`fileUri`,`priority`,`size`,`isInAdsList`,`isEventAd`,`broadcasts`,`extraBroadcasts`,`displayAmount`,`localBroadcasts`,`showDay`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdFile value) {
        // The three String fields (name, contentType, fileUri) are bound as SQL NULL when absent,
        // so a null name is stored as NULL and comes back as null from getString on read.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        // Numeric fields all go through bindLong, and int getters such as priority widen to long
        // here; they are read back with getInt or getLong to match the setter types.
        stmt.bindLong(2, value.getDuration());
        stmt.bindLong(3, value.getFrom());
        stmt.bindLong(4, value.getTo());
        if (value.getContentType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getContentType());
        }
        stmt.bindLong(6, value.getFileId());
        stmt.bindLong(7, value.getFileTimestamp());
        if (value.getFileUri() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFileUri());
        }
        stmt.bindLong(9, value.getPriority());
        stmt.bindLong(10, value.getSize());
        final int _tmp;
        // Booleans are stored as 1 or 0; the read side treats any non-zero value as true, and
        // getAdListToShow filters on the literal 1 written here.
        _tmp = value.isInAdsList() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isEventAd() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        stmt.bindLong(13, value.getBroadcasts());
        stmt.bindLong(14, value.getExtraBroadcasts());
        stmt.bindLong(15, value.getDisplayAmount());
        stmt.bindLong(16, value.getLocalBroadcasts());
        stmt.bindLong(17, value.getShowDay());
      }
    };
    this.__deletionAdapterOfAdFile = new EntityDeletionOrUpdateAdapter<AdFile>(__db) {
      @Override
      public String createQuery() {
        // Same effect as deleteById, but the key is taken from an entity instead of a raw id.
        return "DELETE FROM `AdFiles` WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdFile value) {
        stmt.bindLong(1, value.getFileId());
      }
    };
    this.__updateAdapterOfAdFile = new EntityDeletionOrUpdateAdapter<AdFile>(__db) {
      @Override
      public String createQuery() {
        // UPDATE OR ABORT makes a constraint violation throw; because update() skips
        // setTransactionSuccessful when that happens, rows already updated earlier in the same
        // batch are rolled back as well.
        return "UPDATE OR ABORT `AdFiles` SET `name` = ?,`duration` = ?,`from` = ?,`to` = ?,`contentType` = ?,`fileId` = ?,`fileTimestamp` = ?,`fileUri` = ?,`priority` = ?,`size` = ?,`isInAdsList` = ?,`isEventAd` = ?,`broadcasts` = ?,`extraBroadcasts` = ?,`displayAmount` = ?,`localBroadcasts` = ?,`showDay` = ? WHERE `fileId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AdFile value) {
        // Indexes 1 to 17 follow the SET list in the same order as the insert statement, so this
        // bind mirrors the insertion bind apart from the extra WHERE parameter.
        if (value.getName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getName());
        }
        stmt.bindLong(2, value.getDuration());
        stmt.bindLong(3, value.getFrom());
        stmt.bindLong(4, value.getTo());
        if (value.getContentType() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getContentType());
        }
        stmt.bindLong(6, value.getFileId());
        stmt.bindLong(7, value.getFileTimestamp());
        if (value.getFileUri() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getFileUri());
        }
        stmt.bindLong(9, value.getPriority());
        stmt.bindLong(10, value.getSize());
        final int _tmp;
        _tmp = value.isInAdsList() ? 1 : 0;
        stmt.bindLong(11, _tmp);
        final int _tmp_1;
        _tmp_1 = value.isEventAd() ? 1 : 0;
        stmt.bindLong(12, _tmp_1);
        stmt.bindLong(13, value.getBroadcasts());
        stmt.bindLong(14, value.getExtraBroadcasts());
        stmt.bindLong(15, value.getDisplayAmount());
        stmt.bindLong(16, value.getLocalBroadcasts());
        stmt.bindLong(17, value.getShowDay());
        // Index 18 is the WHERE key and gets the same fileId as index 6, so an update can never
        // move a row to a new fileId; an entity whose fileId has no row changes nothing and adds 0
        // to the count.
        stmt.bindLong(18, value.getFileId());
      }
    };
    this.__preparedStmtOfDeleteById = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Takes a bare id, so callers can delete a row without building an AdFile.
        String _query = "DELETE FROM AdFiles WHERE fileId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Has no WHERE clause, so every row in AdFiles is removed.
        String _query = "DELETE FROM AdFiles";
        return _query;
      }
    };
  }

  // All entities in the varargs batch are written in one transaction: if any row throws,
  // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. An empty
  // array writes nothing and commits an empty transaction.
  @Override
  public void insert(AdFile... adFiles) {
    __db.beginTransaction();
    try {
      __insertionAdapterOfAdFile.insert(adFiles);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the total number of rows removed, summed over the batch by handleMultiple. For
  // example, deleting three entities when one fileId has no row returns 2. Failure rolls back all
  // deletions in the batch.
  @Override
  public int delete(AdFile... adFiles) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __deletionAdapterOfAdFile.handleMultiple(adFiles);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Returns the number of rows changed; with three entities whose fileIds all exist the result is
  // 3, and entities without a matching row contribute 0 rather than being inserted.
  @Override
  public int update(AdFile... adFiles) {
    __db.beginTransaction();
    try {
      int _total = 0;
      _total += __updateAdapterOfAdFile.handleMultiple(adFiles);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  // Deletes the row with the given fileId and reports nothing; an id with no row simply deletes
  // nothing.
  @Override
  public void deleteById(long id) {
    // The shared statement is acquired before the transaction starts and released in the finally
    // block after endTransaction, so it returns to the holder even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteById.acquire();
    __db.beginTransaction();
    try {
      // Only one placeholder exists, so the id always goes to index 1.
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, id);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteById.release(_stmt);
    }
  }

  // Empties the whole table in one transaction. Observers of getAdList are notified of the change
  // like any other write.
  @Override
  public void clearAll() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  // Runs synchronously on the caller's thread and returns the first matching row, or null when no
  // row has this fileId.
  @Override
  public AdFile getAdFileById(long id) {
    final String _sql = "SELECT * FROM AdFiles WHERE fileId = ?";
    // The query object is acquired with one argument slot for the id and is released in the
    // finally block once the cursor is done.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name, so the column order of SELECT * does not matter;
      // getColumnIndexOrThrow throws IllegalArgumentException if a column is missing from the
      // table.
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
      final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
      final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
      final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
      final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
      final int _cursorIndexOfFileTimestamp = _cursor.getColumnIndexOrThrow("fileTimestamp");
      final int _cursorIndexOfFileUri = _cursor.getColumnIndexOrThrow("fileUri");
      final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
      final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
      final int _cursorIndexOfIsInAdsList = _cursor.getColumnIndexOrThrow("isInAdsList");
      final int _cursorIndexOfIsEventAd = _cursor.getColumnIndexOrThrow("isEventAd");
      final int _cursorIndexOfBroadcasts = _cursor.getColumnIndexOrThrow("broadcasts");
      final int _cursorIndexOfExtraBroadcasts = _cursor.getColumnIndexOrThrow("extraBroadcasts");
      final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
      final int _cursorIndexOfLocalBroadcasts = _cursor.getColumnIndexOrThrow("localBroadcasts");
      final int _cursorIndexOfShowDay = _cursor.getColumnIndexOrThrow("showDay");
      final AdFile _result;
      // Only the first row is read; when the cursor is empty moveToFirst returns false and the
      // method returns null, so callers must check for null.
      if(_cursor.moveToFirst()) {
        _result = new AdFile();
        final String _tmpName;
        // A NULL column comes back as a null String, matching how bind stored null names.
        _tmpName = _cursor.getString(_cursorIndexOfName);
        _result.setName(_tmpName);
        final long _tmpDuration;
        _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
        _result.setDuration(_tmpDuration);
        final long _tmpFrom;
        _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
        _result.setFrom(_tmpFrom);
        final long _tmpTo;
        _tmpTo = _cursor.getLong(_cursorIndexOfTo);
        _result.setTo(_tmpTo);
        final String _tmpContentType;
        _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
        _result.setContentType(_tmpContentType);
        final long _tmpFileId;
        _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
        _result.setFileId(_tmpFileId);
        final long _tmpFileTimestamp;
        _tmpFileTimestamp = _cursor.getLong(_cursorIndexOfFileTimestamp);
        _result.setFileTimestamp(_tmpFileTimestamp);
        final String _tmpFileUri;
        _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
        _result.setFileUri(_tmpFileUri);
        final int _tmpPriority;
        // priority, broadcasts, extraBroadcasts, displayAmount, localBroadcasts and showDay are
        // read as int, while duration, from, to, fileId, fileTimestamp and size are read as long,
        // following the entity's setter types.
        _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
        _result.setPriority(_tmpPriority);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _result.setSize(_tmpSize);
        final boolean _tmpIsInAdsList;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsInAdsList);
        // Any non-zero stored value maps to true, so only 0 reads back as false.
        _tmpIsInAdsList = _tmp != 0;
        _result.setInAdsList(_tmpIsInAdsList);
        final boolean _tmpIsEventAd;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfIsEventAd);
        _tmpIsEventAd = _tmp_1 != 0;
        _result.setEventAd(_tmpIsEventAd);
        final int _tmpBroadcasts;
        _tmpBroadcasts = _cursor.getInt(_cursorIndexOfBroadcasts);
        _result.setBroadcasts(_tmpBroadcasts);
        final int _tmpExtraBroadcasts;
        _tmpExtraBroadcasts = _cursor.getInt(_cursorIndexOfExtraBroadcasts);
        _result.setExtraBroadcasts(_tmpExtraBroadcasts);
        final int _tmpDisplayAmount;
        _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
        _result.setDisplayAmount(_tmpDisplayAmount);
        final int _tmpLocalBroadcasts;
        _tmpLocalBroadcasts = _cursor.getInt(_cursorIndexOfLocalBroadcasts);
        _result.setLocalBroadcasts(_tmpLocalBroadcasts);
        final int _tmpShowDay;
        _tmpShowDay = _cursor.getInt(_cursorIndexOfShowDay);
        _result.setShowDay(_tmpShowDay);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns ads flagged isInAdsList = 1, highest priority first; for priorities 5, 1 and 3 the
  // list comes out as 5, 3, 1, while rows with equal priority have no defined order. The SQL is
  // prepared now, but the query runs only when the Single is subscribed, on whatever scheduler the
  // subscriber uses, and runs again for each new subscription without reacting to later table
  // changes.
  @Override
  public Single<List<AdFile>> getAdListToShow() {
    final String _sql = "SELECT * FROM AdFiles WHERE isInAdsList = 1 ORDER BY priority DESC";
    // No arguments are bound, so the slot count is 0.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<AdFile>>() {
      @Override
      public List<AdFile> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
          final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
          final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
          final int _cursorIndexOfFileTimestamp = _cursor.getColumnIndexOrThrow("fileTimestamp");
          final int _cursorIndexOfFileUri = _cursor.getColumnIndexOrThrow("fileUri");
          final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfIsInAdsList = _cursor.getColumnIndexOrThrow("isInAdsList");
          final int _cursorIndexOfIsEventAd = _cursor.getColumnIndexOrThrow("isEventAd");
          final int _cursorIndexOfBroadcasts = _cursor.getColumnIndexOrThrow("broadcasts");
          final int _cursorIndexOfExtraBroadcasts = _cursor.getColumnIndexOrThrow("extraBroadcasts");
          final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
          final int _cursorIndexOfLocalBroadcasts = _cursor.getColumnIndexOrThrow("localBroadcasts");
          final int _cursorIndexOfShowDay = _cursor.getColumnIndexOrThrow("showDay");
          // The list is sized to the row count up front; with no matching rows the result is an
          // empty list, never null.
          final List<AdFile> _result = new ArrayList<AdFile>(_cursor.getCount());
          // moveToNext starts before the first row, so the loop visits every row exactly once.
          while(_cursor.moveToNext()) {
            final AdFile _item;
            _item = new AdFile();
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final long _tmpFrom;
            _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
            _item.setFrom(_tmpFrom);
            final long _tmpTo;
            _tmpTo = _cursor.getLong(_cursorIndexOfTo);
            _item.setTo(_tmpTo);
            final String _tmpContentType;
            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            _item.setContentType(_tmpContentType);
            final long _tmpFileId;
            _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
            _item.setFileId(_tmpFileId);
            final long _tmpFileTimestamp;
            _tmpFileTimestamp = _cursor.getLong(_cursorIndexOfFileTimestamp);
            _item.setFileTimestamp(_tmpFileTimestamp);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            _item.setFileUri(_tmpFileUri);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            _item.setPriority(_tmpPriority);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _item.setSize(_tmpSize);
            final boolean _tmpIsInAdsList;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInAdsList);
            _tmpIsInAdsList = _tmp != 0;
            _item.setInAdsList(_tmpIsInAdsList);
            final boolean _tmpIsEventAd;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEventAd);
            _tmpIsEventAd = _tmp_1 != 0;
            _item.setEventAd(_tmpIsEventAd);
            final int _tmpBroadcasts;
            _tmpBroadcasts = _cursor.getInt(_cursorIndexOfBroadcasts);
            _item.setBroadcasts(_tmpBroadcasts);
            final int _tmpExtraBroadcasts;
            _tmpExtraBroadcasts = _cursor.getInt(_cursorIndexOfExtraBroadcasts);
            _item.setExtraBroadcasts(_tmpExtraBroadcasts);
            final int _tmpDisplayAmount;
            _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
            _item.setDisplayAmount(_tmpDisplayAmount);
            final int _tmpLocalBroadcasts;
            _tmpLocalBroadcasts = _cursor.getInt(_cursorIndexOfLocalBroadcasts);
            _item.setLocalBroadcasts(_tmpLocalBroadcasts);
            final int _tmpShowDay;
            _tmpShowDay = _cursor.getInt(_cursorIndexOfShowDay);
            _item.setShowDay(_tmpShowDay);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here; the query object stays alive so that later
          // subscriptions can reuse it.
          _cursor.close();
        }
      }

      // The query object is released only when this callable is garbage collected, not after each
      // call, which is what lets repeated subscriptions reuse the same prepared query.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Emits the full table on subscription and emits again whenever a write touches AdFiles,
  // including this class's insert, delete, update, deleteById and clearAll. The rows are in no
  // guaranteed order.
  @Override
  public Flowable<List<AdFile>> getAdList() {
    final String _sql = "SELECT * FROM AdFiles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The table-name array tells Room which invalidations trigger a re-query; a table missing from
    // it would not refresh this stream.
    return RxRoom.createFlowable(__db, new String[]{"AdFiles"}, new Callable<List<AdFile>>() {
      @Override
      public List<AdFile> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
          final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
          final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
          final int _cursorIndexOfFileTimestamp = _cursor.getColumnIndexOrThrow("fileTimestamp");
          final int _cursorIndexOfFileUri = _cursor.getColumnIndexOrThrow("fileUri");
          final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfIsInAdsList = _cursor.getColumnIndexOrThrow("isInAdsList");
          final int _cursorIndexOfIsEventAd = _cursor.getColumnIndexOrThrow("isEventAd");
          final int _cursorIndexOfBroadcasts = _cursor.getColumnIndexOrThrow("broadcasts");
          final int _cursorIndexOfExtraBroadcasts = _cursor.getColumnIndexOrThrow("extraBroadcasts");
          final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
          final int _cursorIndexOfLocalBroadcasts = _cursor.getColumnIndexOrThrow("localBroadcasts");
          final int _cursorIndexOfShowDay = _cursor.getColumnIndexOrThrow("showDay");
          // Each emission is a new list built from a fresh cursor, so consumers do not share
          // mutable state with earlier emissions.
          final List<AdFile> _result = new ArrayList<AdFile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AdFile _item;
            _item = new AdFile();
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final long _tmpFrom;
            _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
            _item.setFrom(_tmpFrom);
            final long _tmpTo;
            _tmpTo = _cursor.getLong(_cursorIndexOfTo);
            _item.setTo(_tmpTo);
            final String _tmpContentType;
            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            _item.setContentType(_tmpContentType);
            final long _tmpFileId;
            _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
            _item.setFileId(_tmpFileId);
            final long _tmpFileTimestamp;
            _tmpFileTimestamp = _cursor.getLong(_cursorIndexOfFileTimestamp);
            _item.setFileTimestamp(_tmpFileTimestamp);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            _item.setFileUri(_tmpFileUri);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            _item.setPriority(_tmpPriority);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _item.setSize(_tmpSize);
            final boolean _tmpIsInAdsList;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInAdsList);
            _tmpIsInAdsList = _tmp != 0;
            _item.setInAdsList(_tmpIsInAdsList);
            final boolean _tmpIsEventAd;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEventAd);
            _tmpIsEventAd = _tmp_1 != 0;
            _item.setEventAd(_tmpIsEventAd);
            final int _tmpBroadcasts;
            _tmpBroadcasts = _cursor.getInt(_cursorIndexOfBroadcasts);
            _item.setBroadcasts(_tmpBroadcasts);
            final int _tmpExtraBroadcasts;
            _tmpExtraBroadcasts = _cursor.getInt(_cursorIndexOfExtraBroadcasts);
            _item.setExtraBroadcasts(_tmpExtraBroadcasts);
            final int _tmpDisplayAmount;
            _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
            _item.setDisplayAmount(_tmpDisplayAmount);
            final int _tmpLocalBroadcasts;
            _tmpLocalBroadcasts = _cursor.getInt(_cursorIndexOfLocalBroadcasts);
            _item.setLocalBroadcasts(_tmpLocalBroadcasts);
            final int _tmpShowDay;
            _tmpShowDay = _cursor.getInt(_cursorIndexOfShowDay);
            _item.setShowDay(_tmpShowDay);
            _result.add(_item);
          }
          return _result;
        } finally {
          // The cursor is closed after every emission, while the query object is kept for the next
          // re-run caused by a table change.
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released when the callable is garbage collected, as in getAdListToShow, since the
        // Flowable may re-run the query many times.
        _statement.release();
      }
    });
  }

  // Same unfiltered query as getAdList, but as a one-shot Single: it reads the table once per
  // subscription and does not follow later changes.
  @Override
  public Single<List<AdFile>> getAllAds() {
    final String _sql = "SELECT * FROM AdFiles";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return Single.fromCallable(new Callable<List<AdFile>>() {
      @Override
      public List<AdFile> call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfDuration = _cursor.getColumnIndexOrThrow("duration");
          final int _cursorIndexOfFrom = _cursor.getColumnIndexOrThrow("from");
          final int _cursorIndexOfTo = _cursor.getColumnIndexOrThrow("to");
          final int _cursorIndexOfContentType = _cursor.getColumnIndexOrThrow("contentType");
          final int _cursorIndexOfFileId = _cursor.getColumnIndexOrThrow("fileId");
          final int _cursorIndexOfFileTimestamp = _cursor.getColumnIndexOrThrow("fileTimestamp");
          final int _cursorIndexOfFileUri = _cursor.getColumnIndexOrThrow("fileUri");
          final int _cursorIndexOfPriority = _cursor.getColumnIndexOrThrow("priority");
          final int _cursorIndexOfSize = _cursor.getColumnIndexOrThrow("size");
          final int _cursorIndexOfIsInAdsList = _cursor.getColumnIndexOrThrow("isInAdsList");
          final int _cursorIndexOfIsEventAd = _cursor.getColumnIndexOrThrow("isEventAd");
          final int _cursorIndexOfBroadcasts = _cursor.getColumnIndexOrThrow("broadcasts");
          final int _cursorIndexOfExtraBroadcasts = _cursor.getColumnIndexOrThrow("extraBroadcasts");
          final int _cursorIndexOfDisplayAmount = _cursor.getColumnIndexOrThrow("displayAmount");
          final int _cursorIndexOfLocalBroadcasts = _cursor.getColumnIndexOrThrow("localBroadcasts");
          final int _cursorIndexOfShowDay = _cursor.getColumnIndexOrThrow("showDay");
          // An empty table yields an empty list rather than null.
          final List<AdFile> _result = new ArrayList<AdFile>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final AdFile _item;
            _item = new AdFile();
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            _item.setName(_tmpName);
            final long _tmpDuration;
            _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
            _item.setDuration(_tmpDuration);
            final long _tmpFrom;
            _tmpFrom = _cursor.getLong(_cursorIndexOfFrom);
            _item.setFrom(_tmpFrom);
            final long _tmpTo;
            _tmpTo = _cursor.getLong(_cursorIndexOfTo);
            _item.setTo(_tmpTo);
            final String _tmpContentType;
            _tmpContentType = _cursor.getString(_cursorIndexOfContentType);
            _item.setContentType(_tmpContentType);
            final long _tmpFileId;
            _tmpFileId = _cursor.getLong(_cursorIndexOfFileId);
            _item.setFileId(_tmpFileId);
            final long _tmpFileTimestamp;
            _tmpFileTimestamp = _cursor.getLong(_cursorIndexOfFileTimestamp);
            _item.setFileTimestamp(_tmpFileTimestamp);
            final String _tmpFileUri;
            _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
            _item.setFileUri(_tmpFileUri);
            final int _tmpPriority;
            _tmpPriority = _cursor.getInt(_cursorIndexOfPriority);
            _item.setPriority(_tmpPriority);
            final long _tmpSize;
            _tmpSize = _cursor.getLong(_cursorIndexOfSize);
            _item.setSize(_tmpSize);
            final boolean _tmpIsInAdsList;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfIsInAdsList);
            _tmpIsInAdsList = _tmp != 0;
            _item.setInAdsList(_tmpIsInAdsList);
            final boolean _tmpIsEventAd;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIsEventAd);
            _tmpIsEventAd = _tmp_1 != 0;
            _item.setEventAd(_tmpIsEventAd);
            final int _tmpBroadcasts;
            _tmpBroadcasts = _cursor.getInt(_cursorIndexOfBroadcasts);
            _item.setBroadcasts(_tmpBroadcasts);
            final int _tmpExtraBroadcasts;
            _tmpExtraBroadcasts = _cursor.getInt(_cursorIndexOfExtraBroadcasts);
            _item.setExtraBroadcasts(_tmpExtraBroadcasts);
            final int _tmpDisplayAmount;
            _tmpDisplayAmount = _cursor.getInt(_cursorIndexOfDisplayAmount);
            _item.setDisplayAmount(_tmpDisplayAmount);
            final int _tmpLocalBroadcasts;
            _tmpLocalBroadcasts = _cursor.getInt(_cursorIndexOfLocalBroadcasts);
            _item.setLocalBroadcasts(_tmpLocalBroadcasts);
            final int _tmpShowDay;
            _tmpShowDay = _cursor.getInt(_cursorIndexOfShowDay);
            _item.setShowDay(_tmpShowDay);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // Released on garbage collection of the callable, matching the other Single query.
        _statement.release();
      }
    });
  }
}
