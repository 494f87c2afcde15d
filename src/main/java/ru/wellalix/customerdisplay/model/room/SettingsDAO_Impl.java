/*
 * Implements SettingsDAO on Room. Constructor-built adapters insert, delete or update Setting
 * rows, each call in its own transaction; clearAll empties the table, and resetSettings runs the
 * inherited SettingsDAO body inside one transaction. Every getter runs the same SELECT with a
 * different key bound and reads column 0 of the first row. Flowable getters re-query after each
 * change to the Settings table, and their query returns null for a missing key. Single getters
 * query once per subscription and fail with EmptyResultSetException when the key is missing or its
 * value is NULL. getAddressServer queries directly on the calling thread.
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

import java.util.HashMap;
import java.util.concurrent.Callable;

import ru.wellalix.customerdisplay.model.entities.Setting;

/**
 * Data access for the Settings table, one row per key. Each getter reads the value stored under
 * its Setting.KEY_* key; inserts replace the value already stored under the same key.
 */
@SuppressWarnings("unchecked")
public final class SettingsDAO_Impl extends SettingsDAO {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfSetting;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfSetting;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfSetting;

  /**
   * Shared DELETE statement used only by clearAll, where acquire and release are paired.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public SettingsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfSetting = new EntityInsertionAdapter<Setting>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Settings`(`key`,`value`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        // A null key or value is bound as SQL NULL; a stored NULL value later reads as missing to
        // the Single getters, which throw on it.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
      }
    };
    this.__deletionAdapterOfSetting = new EntityDeletionOrUpdateAdapter<Setting>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Settings` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        // A null key binds NULL, and `key` = NULL never matches in SQL, so deleting a Setting with
        // a null key removes no row and adds 0 to the count.
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    this.__updateAdapterOfSetting = new EntityDeletionOrUpdateAdapter<Setting>(__db) {
      @Override
      public String createQuery() {
        // Update matches an existing key only: a Setting whose key is not stored changes nothing
        // and counts 0, whereas insert would add it.
        return "UPDATE OR ABORT `Settings` SET `key` = ?,`value` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Setting value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getValue() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getValue());
        }
        // The WHERE key comes from the same object as the SET key, so an update never renames a
        // key; with a null key nothing matches, as in delete.
        if (value.getKey() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getKey());
        }
      }
    };
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Settings";
        return _query;
      }
    };
  }

  @Override
  public void insert(Setting... settings) {
    __db.beginTransaction();
    try {
      // The whole batch shares one transaction; if any row fails, rows written earlier in this
      // call are rolled back.
      __insertionAdapterOfSetting.insert(settings);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Setting... settings) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns how many rows handleMultiple reports deleted; a Setting whose key is not stored
      // adds 0.
      _total +=__deletionAdapterOfSetting.handleMultiple(settings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Setting... settings) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // Returns how many rows were updated. On a conflict, OR ABORT throws before
      // setTransactionSuccessful, so the batch rolls back.
      _total +=__updateAdapterOfSetting.handleMultiple(settings);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void resetSettings(final HashMap<String, String> keysMap) {
    __db.beginTransaction();
    try {
      // Whatever the inherited resetSettings does with keysMap commits together or rolls back as a
      // whole if it throws, because setTransactionSuccessful is reached only after super returns.
      super.resetSettings(keysMap);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearAll() {
    // Acquired before the transaction and released in finally after endTransaction, so the shared
    // statement returns for reuse even when the delete fails.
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

  @Override
  public Flowable<String> getAddress() {
    // Every getter in this class uses this same SQL text; only the key bound in slot 1 differs,
    // here Setting.KEY_URL.
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, Setting.KEY_URL);
    // The Flowable watches the whole Settings table, so a write to any key triggers a new query,
    // even when this key's value is unchanged.
    return RxRoom.createFlowable(__db, new String[]{"Settings"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          // Only the first row is read. With the key missing, moveToFirst is false and the result
          // is null, which this Flowable query does not treat as an error.
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The pooled statement is released from finalize, not after each query, because the
        // callable reruns it on every table change.
        _statement.release();
      }
    });
  }

  @Override
  public Single<String> getSerial() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds Setting.KEY_SERIAL; the Single reads it once per subscription.
    _statement.bindString(_argIndex, Setting.KEY_SERIAL);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
          }
          // A stored NULL value and a missing row both end here: either way the Single errors with
          // an EmptyResultSetException naming the SQL, instead of emitting null.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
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
  public String getAddressServer() {
    // Same key as getAddress, but the query runs immediately on the calling thread and returns the
    // value or null, with no Rx wrapper.
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, Setting.KEY_URL);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      // Here the statement is released as soon as the cursor is closed, since no callable keeps it
      // for later runs.
      _statement.release();
    }
  }

  @Override
  public Single<String> getLastSavedKey() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds Setting.KEY_LAST_SAVED_KEY; subscribers must handle the EmptyResultSetException raised
    // when no value is stored yet.
    _statement.bindString(_argIndex, Setting.KEY_LAST_SAVED_KEY);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<String> getStoragePlace() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The key bound here is Setting.STORAGE_PLACE, and the value comes back as the stored string,
    // leaving parsing to the caller.
    _statement.bindString(_argIndex, Setting.STORAGE_PLACE);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<String> getReceiptFullScreen() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // The full-screen value is returned as a string exactly as stored; turning it into a flag is
    // left to the caller.
    _statement.bindString(_argIndex, Setting.KEY_RECEIPT_FULL_SCREEN);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<String> getReceiptModeValue() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Unlike getReceiptFullScreen, this receipt value is watched: the Flowable re-reads it after
    // each Settings change.
    _statement.bindString(_argIndex, Setting.KEY_RECEIPT_MODE);
    return RxRoom.createFlowable(__db, new String[]{"Settings"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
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
  public Single<String> getSingleIsLockedFromServer() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // getSingleIsLockedFromServer and getIsLockedFromServer read the same key. This one answers
    // once and errors when the value is missing; the Flowable below keeps watching and does not
    // raise that error.
    _statement.bindString(_argIndex, Setting.KEY_IS_LOCKED_FROM_SERVER);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Flowable<String> getIsLockedFromServer() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindString(_argIndex, Setting.KEY_IS_LOCKED_FROM_SERVER);
    return RxRoom.createFlowable(__db, new String[]{"Settings"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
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
  public Flowable<String> getBackgroundImageFileId() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds Setting.KEY_BACKGROUND_IMAGE_FILE_ID; subscribers get a new value after any Settings
    // write, since the table, not the key, is watched.
    _statement.bindString(_argIndex, Setting.KEY_BACKGROUND_IMAGE_FILE_ID);
    return RxRoom.createFlowable(__db, new String[]{"Settings"}, new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
          } else {
            _result = null;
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
  public Single<String> getAdvancedModeValue() {
    final String _sql = "SELECT value FROM Settings WHERE `key` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Binds Setting.KEY_ADVANCED_MODE and, like the other Single getters, fails with
    // EmptyResultSetException when no value is stored.
    _statement.bindString(_argIndex, Setting.KEY_ADVANCED_MODE);
    return Single.fromCallable(new Callable<String>() {
      @Override
      public String call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final String _result;
          if(_cursor.moveToFirst()) {
            _result = _cursor.getString(0);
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
