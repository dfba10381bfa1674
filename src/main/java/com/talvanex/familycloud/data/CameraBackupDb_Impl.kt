package com.talvanex.familycloud.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import javax.annotation.processing.Generated
import kotlin.reflect.KClass

@Generated(value = ["androidx.room.RoomProcessor"])
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class CameraBackupDb_Impl : CameraBackupDb() {
  private val _cameraOriginalDao: Lazy<CameraOriginalDao> = lazy {
    CameraOriginalDao_Impl(this)
  }

  protected override fun createOpenDelegate(): RoomOpenDelegate {
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(2,
        "f80b32b6cb35115e3afbc70c21710794", "3a256b660e48bd85258594469f816847") {
      public override fun createAllTables(connection: SQLiteConnection) {
        connection.execSQL("CREATE TABLE IF NOT EXISTS `camera_originals` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `account` INTEGER NOT NULL, `uri` TEXT NOT NULL, `generation` INTEGER NOT NULL, `modified` INTEGER NOT NULL, `name` TEXT NOT NULL, `size` INTEGER NOT NULL, `sha256` TEXT NOT NULL, `state` TEXT NOT NULL, `location` TEXT, `confirmedBytes` INTEGER NOT NULL, `attempts` INTEGER NOT NULL, `verified` INTEGER NOT NULL, `datesSynced` INTEGER NOT NULL DEFAULT 0)")
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f80b32b6cb35115e3afbc70c21710794')")
      }

      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `camera_originals`")
      }

      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      public override fun onPreMigrate(connection: SQLiteConnection) {
        dropFtsSyncTriggers(connection)
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsCameraOriginals: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsCameraOriginals.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("account", TableInfo.Column("account", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("uri", TableInfo.Column("uri", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("generation", TableInfo.Column("generation", "INTEGER", true,
            0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("modified", TableInfo.Column("modified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("name", TableInfo.Column("name", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("size", TableInfo.Column("size", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("sha256", TableInfo.Column("sha256", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("state", TableInfo.Column("state", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("location", TableInfo.Column("location", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("confirmedBytes", TableInfo.Column("confirmedBytes", "INTEGER",
            true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("attempts", TableInfo.Column("attempts", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("verified", TableInfo.Column("verified", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsCameraOriginals.put("datesSynced", TableInfo.Column("datesSynced", "INTEGER", true,
            0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysCameraOriginals: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesCameraOriginals: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoCameraOriginals: TableInfo = TableInfo("camera_originals", _columnsCameraOriginals,
            _foreignKeysCameraOriginals, _indicesCameraOriginals)
        val _existingCameraOriginals: TableInfo = read(connection, "camera_originals")
        if (!_infoCameraOriginals.equals(_existingCameraOriginals)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |camera_originals(com.talvanex.familycloud.data.CameraOriginal).
              | Expected:
              |${_infoCameraOriginals}
              | Found:
              |${_existingCameraOriginals}
              """.trimMargin())
        }
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "camera_originals")
  }

  public override fun clearAllTables() {
    super.performClear(false, "camera_originals")
  }

  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(CameraOriginalDao::class, CameraOriginalDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> {
    val _autoMigrationSpecsSet: MutableSet<KClass<out AutoMigrationSpec>> = mutableSetOf()
    return _autoMigrationSpecsSet
  }

  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    return _autoMigrations
  }

  public override fun originals(): CameraOriginalDao = _cameraOriginalDao.value
}
