/*
 * Implements the ShopsDAO operations on the Shops table of a RoomDatabase. Writes are
 * insert-or-replace, delete and update by key, and clear-all; the reads are two reads of the first
 * row, one a Flowable that re-queries when Shops changes and one a Single that fails on an empty
 * table. Every write, and the superclass's saveShop and makeShopOfflineIfExists, runs inside its
 * own transaction on __db. The adapters bind Shop fields to placeholders in the order key, name,
 * offline, address, with offline stored as 1 or 0.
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

import java.util.concurrent.Callable;

import ru.wellalix.customerdisplay.model.entities.Shop;

@SuppressWarnings("unchecked")
public final class ShopsDAO_Impl extends ShopsDAO {
  /**
   * The one database that every adapter and shared statement is built on; it also opens the
   * transactions and runs the reads' queries.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfShop;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfShop;

  private final EntityDeletionOrUpdateAdapter __updateAdapterOfShop;

  private final SharedSQLiteStatement __preparedStmtOfClearAll;

  public ShopsDAO_Impl(RoomDatabase __db) {
    this.__db = __db;
    // With INSERT OR REPLACE, a conflict such as an existing key replaces the old row instead of
    // failing, so inserting a Shop twice leaves one row holding the later values.
    this.__insertionAdapterOfShop = new EntityInsertionAdapter<Shop>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR REPLACE INTO `Shops`(`key`,`name`,`offline`,`address`) VALUES (?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Shop value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        // Booleans are stored as integers, true as 1 and false as 0; the reads turn any nonzero
        // value back into true.
        _tmp = value.getOffline() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddress());
        }
      }
    };
    // Rows are matched by key alone, so only getKey of the passed Shop matters here.
    this.__deletionAdapterOfShop = new EntityDeletionOrUpdateAdapter<Shop>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Shops` WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Shop value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
      }
    };
    // The WHERE key is placeholder 5 and is bound from the same getKey as placeholder 1, so an
    // update rewrites name, offline and address of the row with that key but cannot move a row to
    // another key; a constraint conflict aborts the statement.
    this.__updateAdapterOfShop = new EntityDeletionOrUpdateAdapter<Shop>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `Shops` SET `key` = ?,`name` = ?,`offline` = ?,`address` = ? WHERE `key` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Shop value) {
        if (value.getKey() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getKey());
        }
        if (value.getName() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getName());
        }
        final int _tmp;
        _tmp = value.getOffline() ? 1 : 0;
        stmt.bindLong(3, _tmp);
        if (value.getAddress() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getAddress());
        }
        if (value.getKey() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getKey());
        }
      }
    };
    // Compiled once and lent out through acquire and release, so clearAll reuses one statement
    // across calls.
    this.__preparedStmtOfClearAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Shops";
        return _query;
      }
    };
  }

  @Override
  public void insert(Shop... shops) {
    // All shops go in under one transaction: if any insert throws, endTransaction runs without
    // setTransactionSuccessful and none of them are kept.
    __db.beginTransaction();
    try {
      __insertionAdapterOfShop.insert(shops);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(Shop... shops) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // handleMultiple sums the rows each Shop affected, so deleting three shops of which two
      // exist returns 2.
      _total +=__deletionAdapterOfShop.handleMultiple(shops);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int update(Shop... shops) {
    int _total = 0;
    __db.beginTransaction();
    try {
      // A Shop whose key matches no row adds 0 to the total rather than failing.
      _total +=__updateAdapterOfShop.handleMultiple(shops);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int clearAll() {
    // The statement is acquired before the transaction and released in finally after
    // endTransaction, so it goes back to the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearAll.acquire();
    __db.beginTransaction();
    try {
      // The count of deleted rows, which is 0 on an empty table.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearAll.release(_stmt);
    }
  }

  @Override
  public void saveShop(Shop shop) {
    __db.beginTransaction();
    try {
      // Whatever the superclass does runs inside this transaction, so its writes commit together
      // or, on an exception, roll back together.
      super.saveShop(shop);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void makeShopOfflineIfExists(Shop shop) {
    __db.beginTransaction();
    try {
      // Same wrapping as saveShop: the superclass's reads and writes share one transaction.
      super.makeShopOfflineIfExists(shop);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Flowable<Shop> subscribeShop() {
    final String _sql = "SELECT * FROM Shops";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // createFlowable watches the listed table and re-runs the callable after each change to Shops,
    // so the same query runs once per change.
    return RxRoom.createFlowable(__db, new String[]{"Shops"}, new Callable<Shop>() {
      @Override
      public Shop call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfOffline = _cursor.getColumnIndexOrThrow("offline");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final Shop _result;
          // Only the first row the cursor returns is mapped, and with no ORDER BY that row is not
          // fixed when the table holds several shops; an empty table gives null.
          if(_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpOffline;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOffline);
            _tmpOffline = _tmp != 0;
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result = new Shop(_tmpKey,_tmpName,_tmpOffline,_tmpAddress);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query must stay alive as long as the Flowable may re-run it, so it goes back to Room's
      // pool only when this callable is collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public Single<Shop> getShop() {
    final String _sql = "SELECT * FROM Shops";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // fromCallable runs the query on each subscription rather than once at this call.
    return Single.fromCallable(new Callable<Shop>() {
      @Override
      public Shop call() throws Exception {
        final Cursor _cursor = __db.query(_statement);
        try {
          final int _cursorIndexOfKey = _cursor.getColumnIndexOrThrow("key");
          final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
          final int _cursorIndexOfOffline = _cursor.getColumnIndexOrThrow("offline");
          final int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
          final Shop _result;
          if(_cursor.moveToFirst()) {
            final String _tmpKey;
            _tmpKey = _cursor.getString(_cursorIndexOfKey);
            final String _tmpName;
            _tmpName = _cursor.getString(_cursorIndexOfName);
            final boolean _tmpOffline;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfOffline);
            _tmpOffline = _tmp != 0;
            final String _tmpAddress;
            _tmpAddress = _cursor.getString(_cursorIndexOfAddress);
            _result = new Shop(_tmpKey,_tmpName,_tmpOffline,_tmpAddress);
          } else {
            _result = null;
          }
          // A Single in RxJava 2 cannot emit null, so an empty table ends the Single with
          // EmptyResultSetException.
          if (_result == null) {
            throw new EmptyResultSetException("Query returned empty result set: " + _statement.getSql());
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Released when the callable is collected, as in subscribeShop, because every new
      // subscription runs the query again.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}
