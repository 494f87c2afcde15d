/*
 * Opens and manages the app's SQLite database through the Room runtime: it defines the schema of
 * nine tables, checks an existing file against that schema after migrations, and hands out one
 * cached DAO object per getter. Room calls createOpenHelper to get a SupportSQLiteOpenHelper whose
 * callback creates, drops, validates and opens the tables, and calls createInvalidationTracker to
 * learn which tables observers may watch. Each DAO getter builds its DAO bound to this database on
 * first use and keeps it in a volatile field, so all callers share that instance. clearAllTables
 * empties every table in one transaction, then checkpoints and compacts the file.
 */
package ru.wellalix.customerdisplay.model.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Concrete database class behind AppDatabase; it supplies the open helper, the invalidation
 * tracker, the table wipe and the DAO getters that AppDatabase leaves abstract.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each of the nine DAO fields below starts null and is set once by its getter; volatile lets the
  // unlocked fast path in a getter see a DAO that another thread fully built inside the
  // synchronized block.
  private volatile AdFileDAO _adFileDAO;

  private volatile AdReportDAO _adReportDAO;

  private volatile ShopsDAO _shopsDAO;

  private volatile SettingsDAO _settingsDAO;

  private volatile EventsDAO _eventsDAO;

  private volatile QuestionnaireDAO _questionnaireDAO;

  private volatile QuestionnaireReportDAO _questionnaireReportDAO;

  private volatile ScheduleDAO _scheduleDAO;

  private volatile StatsDAO _statsDAO;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 11 passed to the delegate is the schema version; RoomOpenHelper compares it with the
    // version stored in the file to choose between creating the tables, running migrations or
    // opening as is.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(11) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // AdFiles is keyed by fileId alone, so a second row with the same fileId conflicts with
        // the existing one instead of adding a new row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AdFiles` (`name` TEXT NOT NULL, `duration` INTEGER NOT NULL, `from` INTEGER NOT NULL, `to` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `fileId` INTEGER NOT NULL, `fileTimestamp` INTEGER NOT NULL, `fileUri` TEXT NOT NULL, `priority` INTEGER NOT NULL, `size` INTEGER NOT NULL, `isInAdsList` INTEGER NOT NULL, `isEventAd` INTEGER NOT NULL, `broadcasts` INTEGER NOT NULL, `extraBroadcasts` INTEGER NOT NULL, `displayAmount` INTEGER NOT NULL, `localBroadcasts` INTEGER NOT NULL, `showDay` INTEGER NOT NULL, PRIMARY KEY(`fileId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `AdReports` (`fileId` INTEGER NOT NULL, `contentType` TEXT NOT NULL, `displayAmount` INTEGER NOT NULL, `displayOverallDuration` INTEGER NOT NULL, `lastDisplayTime` INTEGER NOT NULL, PRIMARY KEY(`fileId`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Shops` (`key` TEXT NOT NULL, `name` TEXT NOT NULL, `offline` INTEGER NOT NULL, `address` TEXT NOT NULL, PRIMARY KEY(`key`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Settings` (`key` TEXT NOT NULL, `value` TEXT NOT NULL, PRIMARY KEY(`key`))");
        // AUTOINCREMENT makes SQLite hand out ids larger than any id ever used in Event, so an id
        // freed by a delete is not given to a new row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Event` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event` TEXT NOT NULL, `content` TEXT NOT NULL, `itemFilter` TEXT NOT NULL)");
        // Question uses a two-column key, so the same id may appear once per idQuestionnaire; for
        // example id 3 may exist under idQuestionnaire 1 and again under 2.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Question` (`name` TEXT NOT NULL, `idQuestionnaire` INTEGER NOT NULL, `id` INTEGER NOT NULL, `answers` TEXT NOT NULL, `evaluationObjectPresentation` TEXT NOT NULL, `isUseTemplate` INTEGER NOT NULL, `timeStamp` INTEGER NOT NULL, PRIMARY KEY(`id`, `idQuestionnaire`))");
        // QuestionnaireReport is keyed by id plus answertime, so one id may keep several reports
        // as long as each has a different answertime.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `QuestionnaireReport` (`id` INTEGER NOT NULL, `answertime` INTEGER NOT NULL, `answers` TEXT NOT NULL, PRIMARY KEY(`id`, `answertime`))");
        // Schedule ids, like Event ids, come from AUTOINCREMENT and are not reused after a delete.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Schedule` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `date_from` INTEGER NOT NULL, `date_to` INTEGER NOT NULL, `day_from` INTEGER NOT NULL, `day_to` INTEGER NOT NULL, `time_from` INTEGER NOT NULL, `time_to` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Stats` (`id` INTEGER NOT NULL, `total` INTEGER NOT NULL, `completed` INTEGER NOT NULL, PRIMARY KEY(`id`))");
        // room_master_table stores the schema identity hash so a later open can detect a file
        // whose schema does not match this code.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on the fixed row id keeps exactly one hash row, overwriting any hash
        // left behind by an earlier schema.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"3f8ec9109c210a623df7363a8575bc53\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `AdFiles`");
        _db.execSQL("DROP TABLE IF EXISTS `AdReports`");
        _db.execSQL("DROP TABLE IF EXISTS `Shops`");
        _db.execSQL("DROP TABLE IF EXISTS `Settings`");
        _db.execSQL("DROP TABLE IF EXISTS `Event`");
        _db.execSQL("DROP TABLE IF EXISTS `Question`");
        _db.execSQL("DROP TABLE IF EXISTS `QuestionnaireReport`");
        _db.execSQL("DROP TABLE IF EXISTS `Schedule`");
        _db.execSQL("DROP TABLE IF EXISTS `Stats`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised, because the tracker and later
        // queries use this connection.
        mDatabase = _db;
        // Sets up change tracking on this connection before the callbacks below run, so any writes
        // they make already reach observers.
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // The last Column argument is the column's 1-based position in the primary key, or 0 when
        // the column is not part of the key.
        final HashMap<String, TableInfo.Column> _columnsAdFiles = new HashMap<String, TableInfo.Column>(17);
        _columnsAdFiles.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsAdFiles.put("duration", new TableInfo.Column("duration", "INTEGER", true, 0));
        _columnsAdFiles.put("from", new TableInfo.Column("from", "INTEGER", true, 0));
        _columnsAdFiles.put("to", new TableInfo.Column("to", "INTEGER", true, 0));
        _columnsAdFiles.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0));
        // fileId is the only key column of AdFiles, so it takes position 1.
        _columnsAdFiles.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 1));
        _columnsAdFiles.put("fileTimestamp", new TableInfo.Column("fileTimestamp", "INTEGER", true, 0));
        _columnsAdFiles.put("fileUri", new TableInfo.Column("fileUri", "TEXT", true, 0));
        _columnsAdFiles.put("priority", new TableInfo.Column("priority", "INTEGER", true, 0));
        _columnsAdFiles.put("size", new TableInfo.Column("size", "INTEGER", true, 0));
        _columnsAdFiles.put("isInAdsList", new TableInfo.Column("isInAdsList", "INTEGER", true, 0));
        _columnsAdFiles.put("isEventAd", new TableInfo.Column("isEventAd", "INTEGER", true, 0));
        _columnsAdFiles.put("broadcasts", new TableInfo.Column("broadcasts", "INTEGER", true, 0));
        _columnsAdFiles.put("extraBroadcasts", new TableInfo.Column("extraBroadcasts", "INTEGER", true, 0));
        _columnsAdFiles.put("displayAmount", new TableInfo.Column("displayAmount", "INTEGER", true, 0));
        _columnsAdFiles.put("localBroadcasts", new TableInfo.Column("localBroadcasts", "INTEGER", true, 0));
        _columnsAdFiles.put("showDay", new TableInfo.Column("showDay", "INTEGER", true, 0));
        // Empty foreign-key and index sets mean the file's table must have neither, or the
        // comparison below fails.
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdFiles = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdFiles = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdFiles = new TableInfo("AdFiles", _columnsAdFiles, _foreignKeysAdFiles, _indicesAdFiles);
        final TableInfo _existingAdFiles = TableInfo.read(_db, "AdFiles");
        // A migration that, for example, left duration nullable or named a column differently
        // yields a different TableInfo, and the exception message prints the expected and found
        // descriptions for comparison.
        if (! _infoAdFiles.equals(_existingAdFiles)) {
          throw new IllegalStateException("Migration didn't properly handle AdFiles(ru.wellalix.customerdisplay.model.entities.AdFile).\n"
                  + " Expected:\n" + _infoAdFiles + "\n"
                  + " Found:\n" + _existingAdFiles);
        }
        // Same check for AdReports: five columns, with fileId as its single key column.
        final HashMap<String, TableInfo.Column> _columnsAdReports = new HashMap<String, TableInfo.Column>(5);
        _columnsAdReports.put("fileId", new TableInfo.Column("fileId", "INTEGER", true, 1));
        _columnsAdReports.put("contentType", new TableInfo.Column("contentType", "TEXT", true, 0));
        _columnsAdReports.put("displayAmount", new TableInfo.Column("displayAmount", "INTEGER", true, 0));
        _columnsAdReports.put("displayOverallDuration", new TableInfo.Column("displayOverallDuration", "INTEGER", true, 0));
        _columnsAdReports.put("lastDisplayTime", new TableInfo.Column("lastDisplayTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysAdReports = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesAdReports = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoAdReports = new TableInfo("AdReports", _columnsAdReports, _foreignKeysAdReports, _indicesAdReports);
        final TableInfo _existingAdReports = TableInfo.read(_db, "AdReports");
        if (! _infoAdReports.equals(_existingAdReports)) {
          throw new IllegalStateException("Migration didn't properly handle AdReports(ru.wellalix.customerdisplay.model.entities.AdReport).\n"
                  + " Expected:\n" + _infoAdReports + "\n"
                  + " Found:\n" + _existingAdReports);
        }
        // Shops is keyed by the TEXT column key, so its key Column carries position 1.
        final HashMap<String, TableInfo.Column> _columnsShops = new HashMap<String, TableInfo.Column>(4);
        _columnsShops.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsShops.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        _columnsShops.put("offline", new TableInfo.Column("offline", "INTEGER", true, 0));
        _columnsShops.put("address", new TableInfo.Column("address", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysShops = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesShops = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoShops = new TableInfo("Shops", _columnsShops, _foreignKeysShops, _indicesShops);
        final TableInfo _existingShops = TableInfo.read(_db, "Shops");
        if (! _infoShops.equals(_existingShops)) {
          throw new IllegalStateException("Migration didn't properly handle Shops(ru.wellalix.customerdisplay.model.entities.Shop).\n"
                  + " Expected:\n" + _infoShops + "\n"
                  + " Found:\n" + _existingShops);
        }
        // Settings holds two TEXT columns, keyed by key; value must be present for every row.
        final HashMap<String, TableInfo.Column> _columnsSettings = new HashMap<String, TableInfo.Column>(2);
        _columnsSettings.put("key", new TableInfo.Column("key", "TEXT", true, 1));
        _columnsSettings.put("value", new TableInfo.Column("value", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSettings = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSettings = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSettings = new TableInfo("Settings", _columnsSettings, _foreignKeysSettings, _indicesSettings);
        final TableInfo _existingSettings = TableInfo.read(_db, "Settings");
        if (! _infoSettings.equals(_existingSettings)) {
          throw new IllegalStateException("Migration didn't properly handle Settings(ru.wellalix.customerdisplay.model.entities.Setting).\n"
                  + " Expected:\n" + _infoSettings + "\n"
                  + " Found:\n" + _existingSettings);
        }
        // Event's id is key position 1; the check covers name, type, nullability and key position
        // of each column.
        final HashMap<String, TableInfo.Column> _columnsEvent = new HashMap<String, TableInfo.Column>(4);
        _columnsEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsEvent.put("event", new TableInfo.Column("event", "TEXT", true, 0));
        _columnsEvent.put("content", new TableInfo.Column("content", "TEXT", true, 0));
        _columnsEvent.put("itemFilter", new TableInfo.Column("itemFilter", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoEvent = new TableInfo("Event", _columnsEvent, _foreignKeysEvent, _indicesEvent);
        final TableInfo _existingEvent = TableInfo.read(_db, "Event");
        if (! _infoEvent.equals(_existingEvent)) {
          throw new IllegalStateException("Migration didn't properly handle Event(ru.wellalix.customerdisplay.model.entities.Event).\n"
                  + " Expected:\n" + _infoEvent + "\n"
                  + " Found:\n" + _existingEvent);
        }
        final HashMap<String, TableInfo.Column> _columnsQuestion = new HashMap<String, TableInfo.Column>(7);
        _columnsQuestion.put("name", new TableInfo.Column("name", "TEXT", true, 0));
        // idQuestionnaire is position 2 and id position 1, matching the order in PRIMARY KEY(`id`,
        // `idQuestionnaire`); a file whose key lists them the other way round fails validation.
        _columnsQuestion.put("idQuestionnaire", new TableInfo.Column("idQuestionnaire", "INTEGER", true, 2));
        _columnsQuestion.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsQuestion.put("answers", new TableInfo.Column("answers", "TEXT", true, 0));
        _columnsQuestion.put("evaluationObjectPresentation", new TableInfo.Column("evaluationObjectPresentation", "TEXT", true, 0));
        _columnsQuestion.put("isUseTemplate", new TableInfo.Column("isUseTemplate", "INTEGER", true, 0));
        _columnsQuestion.put("timeStamp", new TableInfo.Column("timeStamp", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestion = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuestion = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuestion = new TableInfo("Question", _columnsQuestion, _foreignKeysQuestion, _indicesQuestion);
        final TableInfo _existingQuestion = TableInfo.read(_db, "Question");
        if (! _infoQuestion.equals(_existingQuestion)) {
          throw new IllegalStateException("Migration didn't properly handle Question(ru.wellalix.customerdisplay.model.pojo.Question).\n"
                  + " Expected:\n" + _infoQuestion + "\n"
                  + " Found:\n" + _existingQuestion);
        }
        final HashMap<String, TableInfo.Column> _columnsQuestionnaireReport = new HashMap<String, TableInfo.Column>(3);
        _columnsQuestionnaireReport.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        // answertime is the second key column after id, mirroring the CREATE TABLE statement for
        // QuestionnaireReport.
        _columnsQuestionnaireReport.put("answertime", new TableInfo.Column("answertime", "INTEGER", true, 2));
        _columnsQuestionnaireReport.put("answers", new TableInfo.Column("answers", "TEXT", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysQuestionnaireReport = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesQuestionnaireReport = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoQuestionnaireReport = new TableInfo("QuestionnaireReport", _columnsQuestionnaireReport, _foreignKeysQuestionnaireReport, _indicesQuestionnaireReport);
        final TableInfo _existingQuestionnaireReport = TableInfo.read(_db, "QuestionnaireReport");
        if (! _infoQuestionnaireReport.equals(_existingQuestionnaireReport)) {
          throw new IllegalStateException("Migration didn't properly handle QuestionnaireReport(ru.wellalix.customerdisplay.model.entities.QuestionnaireReport).\n"
                  + " Expected:\n" + _infoQuestionnaireReport + "\n"
                  + " Found:\n" + _existingQuestionnaireReport);
        }
        // Schedule's seven INTEGER columns must all be NOT NULL with id alone as the key.
        final HashMap<String, TableInfo.Column> _columnsSchedule = new HashMap<String, TableInfo.Column>(7);
        _columnsSchedule.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsSchedule.put("date_from", new TableInfo.Column("date_from", "INTEGER", true, 0));
        _columnsSchedule.put("date_to", new TableInfo.Column("date_to", "INTEGER", true, 0));
        _columnsSchedule.put("day_from", new TableInfo.Column("day_from", "INTEGER", true, 0));
        _columnsSchedule.put("day_to", new TableInfo.Column("day_to", "INTEGER", true, 0));
        _columnsSchedule.put("time_from", new TableInfo.Column("time_from", "INTEGER", true, 0));
        _columnsSchedule.put("time_to", new TableInfo.Column("time_to", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysSchedule = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesSchedule = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoSchedule = new TableInfo("Schedule", _columnsSchedule, _foreignKeysSchedule, _indicesSchedule);
        final TableInfo _existingSchedule = TableInfo.read(_db, "Schedule");
        if (! _infoSchedule.equals(_existingSchedule)) {
          throw new IllegalStateException("Migration didn't properly handle Schedule(ru.wellalix.customerdisplay.model.entities.Schedule).\n"
                  + " Expected:\n" + _infoSchedule + "\n"
                  + " Found:\n" + _existingSchedule);
        }
        // Stats is the last table checked; the method returns normally only when all nine tables
        // matched.
        final HashMap<String, TableInfo.Column> _columnsStats = new HashMap<String, TableInfo.Column>(3);
        _columnsStats.put("id", new TableInfo.Column("id", "INTEGER", true, 1));
        _columnsStats.put("total", new TableInfo.Column("total", "INTEGER", true, 0));
        _columnsStats.put("completed", new TableInfo.Column("completed", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysStats = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesStats = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoStats = new TableInfo("Stats", _columnsStats, _foreignKeysStats, _indicesStats);
        final TableInfo _existingStats = TableInfo.read(_db, "Stats");
        if (! _infoStats.equals(_existingStats)) {
          throw new IllegalStateException("Migration didn't properly handle Stats(ru.wellalix.customerdisplay.model.entities.Stats).\n"
                  + " Expected:\n" + _infoStats + "\n"
                  + " Found:\n" + _existingStats);
        }
      }
    }, "3f8ec9109c210a623df7363a8575bc53", "bfa849c575f76d7bc4f76be96e1398c5");
    // Combines the context and file name from the Room configuration with the callback above, so
    // the helper runs createAllTables, validateMigration and onOpen at the right moments.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory supplied in the configuration decides which concrete helper is built; this class
    // only provides its configuration.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    return new InvalidationTracker(this, "AdFiles","AdReports","Shops","Settings","Event","Question","QuestionnaireReport","Schedule","Stats");
  }

  @Override
  public void clearAllTables() {
    // The deletes and the VACUUM block, so a call on the main thread is refused before any work
    // starts.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // One transaction makes the nine deletes commit together; if one fails, the finally block
      // ends the transaction without the successful mark and all of them roll back.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `AdFiles`");
      _db.execSQL("DELETE FROM `AdReports`");
      _db.execSQL("DELETE FROM `Shops`");
      _db.execSQL("DELETE FROM `Settings`");
      _db.execSQL("DELETE FROM `Event`");
      _db.execSQL("DELETE FROM `Question`");
      _db.execSQL("DELETE FROM `QuestionnaireReport`");
      _db.execSQL("DELETE FROM `Schedule`");
      _db.execSQL("DELETE FROM `Stats`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs on success and on failure, so the checkpoint and VACUUM below
      // follow a rollback too.
      super.endTransaction();
      // A FULL checkpoint copies pending write-ahead-log pages into the main file so VACUUM can
      // compact it; the returned cursor is closed at once since only the side effect is needed.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // VACUUM cannot run inside a transaction, so it is skipped when an outer transaction is
      // still open around this call.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public AdFileDAO getAdDao() {
    if (_adFileDAO != null) {
      return _adFileDAO;
    } else {
      synchronized(this) {
        if(_adFileDAO == null) {
          // The DAO keeps a reference to this database and runs its queries through it.
          _adFileDAO = new AdFileDAO_Impl(this);
        }
        return _adFileDAO;
      }
    }
  }

  @Override
  public AdReportDAO getAdReportDAO() {
    if (_adReportDAO != null) {
      return _adReportDAO;
    } else {
      synchronized(this) {
        if(_adReportDAO == null) {
          _adReportDAO = new AdReportDAO_Impl(this);
        }
        return _adReportDAO;
      }
    }
  }

  @Override
  public ShopsDAO getShopsDao() {
    if (_shopsDAO != null) {
      return _shopsDAO;
    } else {
      synchronized(this) {
        if(_shopsDAO == null) {
          _shopsDAO = new ShopsDAO_Impl(this);
        }
        return _shopsDAO;
      }
    }
  }

  @Override
  public SettingsDAO getSettingsDao() {
    if (_settingsDAO != null) {
      return _settingsDAO;
    } else {
      synchronized(this) {
        if(_settingsDAO == null) {
          _settingsDAO = new SettingsDAO_Impl(this);
        }
        return _settingsDAO;
      }
    }
  }

  @Override
  public ScheduleDAO getScheduleDAO() {
    if (_scheduleDAO != null) {
      return _scheduleDAO;
    } else {
      synchronized(this) {
        if(_scheduleDAO == null) {
          _scheduleDAO = new ScheduleDAO_Impl(this);
        }
        return _scheduleDAO;
      }
    }
  }

  @Override
  public EventsDAO getEventsDao() {
    if (_eventsDAO != null) {
      return _eventsDAO;
    } else {
      synchronized(this) {
        if(_eventsDAO == null) {
          _eventsDAO = new EventsDAO_Impl(this);
        }
        return _eventsDAO;
      }
    }
  }

  @Override
  public QuestionnaireDAO getQuestionnaireDAO() {
    if (_questionnaireDAO != null) {
      return _questionnaireDAO;
    } else {
      synchronized(this) {
        if(_questionnaireDAO == null) {
          _questionnaireDAO = new QuestionnaireDAO_Impl(this);
        }
        return _questionnaireDAO;
      }
    }
  }

  @Override
  public QuestionnaireReportDAO getQuestionnaireReportDAO() {
    if (_questionnaireReportDAO != null) {
      return _questionnaireReportDAO;
    } else {
      synchronized(this) {
        if(_questionnaireReportDAO == null) {
          _questionnaireReportDAO = new QuestionnaireReportDAO_Impl(this);
        }
        return _questionnaireReportDAO;
      }
    }
  }

  @Override
  public StatsDAO getStatsDAO() {
    if (_statsDAO != null) {
      return _statsDAO;
    } else {
      synchronized(this) {
        if(_statsDAO == null) {
          _statsDAO = new StatsDAO_Impl(this);
        }
        return _statsDAO;
      }
    }
  }
}
