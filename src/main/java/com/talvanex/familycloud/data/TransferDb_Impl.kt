/*
 * Provides the Room database class that Room.databaseBuilder in TransferDb instantiates. It
 * creates the `transfers` table on first open and, on each open, checks that the stored table
 * matches the columns TransferRow expects. It sets up change tracking for that table so DAO Flows
 * re-run after writes, and it builds one TransferDao_Impl lazily and shares it across all
 * transfers() calls. No type converters, auto-migrations or migration specs are registered, so the
 * schema stays at version 1.
 */
package com.talvanex.familycloud.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
public class TransferDb_Impl : TransferDb() {
  /**
   * Built on the first transfers() call and reused afterwards; the default lazy mode is
   * synchronized, so concurrent callers get the same instance.
   */
  private val _transferDao: Lazy<TransferDao> = lazy {
    TransferDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Version 1 must equal the @Database version. The first hash is the one written into
    // room_master_table below, so both must change together with the schema.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(1, "23b31fe28e8b2d6a2299bc0099430551", "e9831e35d957c12cca8594f5db5a8ac0") {
      public override fun createAllTables(connection: SQLiteConnection) {
        // AUTOINCREMENT combined with the insert's nullif keeps assigned ids from being reused
        // after deletes; id, tusLocation and errorCopy are the only nullable-free exceptions as
        // listed.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `transfers` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `space` TEXT NOT NULL, `destPath` TEXT NOT NULL, `size` INTEGER NOT NULL, `sourceUri` TEXT NOT NULL, `state` TEXT NOT NULL, `tusLocation` TEXT, `bytesConfirmed` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `errorCopy` TEXT, `createdAt` INTEGER NOT NULL)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // Records the schema identity in room_master_table, which Room compares against on later
        // opens.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '23b31fe28e8b2d6a2299bc0099430551')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `transfers`")
      }

      public override fun onOpen(connection: SQLiteConnection) {
        // Without this, the invalidation tracker would not observe writes, and the Flows from
        // observeAll and observeActiveCount would not re-emit.
        internalInitInvalidationTracker(connection)
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsTransfers: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The arguments are name, SQL type, not-null flag, primary-key position (1 only for id, 0
        // elsewhere), default value, and created-from-entity marker.
        _columnsTransfers.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, 1))
        _columnsTransfers.put("name", TableInfo.Column("name", "TEXT", true, 0, null, 1))
        _columnsTransfers.put("space", TableInfo.Column("space", "TEXT", true, 0, null, 1))
        _columnsTransfers.put("destPath", TableInfo.Column("destPath", "TEXT", true, 0, null, 1))
        _columnsTransfers.put("size", TableInfo.Column("size", "INTEGER", true, 0, null, 1))
        _columnsTransfers.put("sourceUri", TableInfo.Column("sourceUri", "TEXT", true, 0, null, 1))
        _columnsTransfers.put("state", TableInfo.Column("state", "TEXT", true, 0, null, 1))
        _columnsTransfers.put("tusLocation", TableInfo.Column("tusLocation", "TEXT", false, 0, null, 1))
        _columnsTransfers.put("bytesConfirmed", TableInfo.Column("bytesConfirmed", "INTEGER", true, 0, null, 1))
        _columnsTransfers.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0, null, 1))
        _columnsTransfers.put("errorCopy", TableInfo.Column("errorCopy", "TEXT", false, 0, null, 1))
        _columnsTransfers.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, 1))
        val _foreignKeysTransfers: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTransfers: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTransfers: TableInfo = TableInfo("transfers", _columnsTransfers, _foreignKeysTransfers, _indicesTransfers)
        // Reads the table as it actually exists on disk; any difference in columns, types,
        // nullability or key makes the open fail with the expected and found descriptions.
        val _existingTransfers: TableInfo = TableInfo.read(connection, "transfers")
        if (!_infoTransfers.equals(_existingTransfers)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |transfers(com.talvanex.familycloud.data.TransferRow).
              | Expected:
              |""".trimMargin() + _infoTransfers + """
              |
              | Found:
              |""".trimMargin() + _existingTransfers)
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    // Tracks only `transfers`, the table named in both DAO Flows.
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "transfers")
  }

  public override fun clearAllTables() {
    // false states there are no foreign keys, and only `transfers` is cleared.
    super.performClear(false, "transfers")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TransferDao::class, TransferDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override
      fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>, AutoMigrationSpec>):
      List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  /**
   * Every call returns the same lazily built DAO.
   */
  public override fun transfers(): TransferDao = _transferDao.value
}
