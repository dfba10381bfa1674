/*
 * Implements CameraOriginalDao on a RoomDatabase by preparing SQL, binding parameters and turning
 * result rows into CameraOriginal and CameraBackupStats objects. Insert, update, wipe and retry
 * run through performSuspending as non-read-only transactions, while find and pendingDates run
 * read-only without one. stats instead returns a Flow that re-runs its aggregate whenever
 * camera_originals changes. The two adapters built in init bind the same 14 columns in one order,
 * storing Booleans as 1/0 and a null location as NULL, and the read paths undo that mapping. Each
 * statement prepared here is closed in a finally block.
 */
package com.talvanex.familycloud.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

@Suppress("UNCHECKED_CAST", "LocalVariableName", "REDUNDANT_PROJECTION")
public class CameraOriginalDao_Impl(
  __db: RoomDatabase,
) : CameraOriginalDao {
  /**
   * Set once in init from the constructor argument; every method hands it to performSuspending or
   * createFlow.
   */
  private val db: RoomDatabase

  /**
   * Supplies the SQL and binding that insert runs through insertAndReturnId.
   */
  private val __insertAdapterOfCameraOriginal: EntityInsertAdapter<CameraOriginal>

  /**
   * Supplies the SQL and binding that update runs through handle.
   */
  private val __updateAdapterOfCameraOriginal: EntityDeleteOrUpdateAdapter<CameraOriginal>
  init {
    this.db = __db
    this.__insertAdapterOfCameraOriginal = object : EntityInsertAdapter<CameraOriginal>() {
      // OR ABORT makes a constraint conflict, such as a duplicate key, fail the statement with an
      // exception instead of replacing or skipping the row. nullif(?, 0) turns an id of 0 into
      // NULL, leaving the key to the database; any other id is inserted as given.
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `camera_originals` (`id`,`account`,`uri`,`generation`,`modified`,`name`,`size`,`sha256`,`state`,`location`,`confirmedBytes`,`attempts`,`verified`,`datesSynced`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Positions 1 to 14 follow the column list in the query; changing one without the other
      // would write values into the wrong columns.
      protected override fun bind(statement: SQLiteStatement, entity: CameraOriginal) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.account)
        statement.bindText(3, entity.uri)
        statement.bindLong(4, entity.generation)
        statement.bindLong(5, entity.modified)
        statement.bindText(6, entity.name)
        statement.bindLong(7, entity.size)
        statement.bindText(8, entity.sha256)
        statement.bindText(9, entity.state)
        val _tmpLocation: String? = entity.location
        // location is the only nullable field, so it alone needs an explicit NULL bind.
        if (_tmpLocation == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLocation)
        }
        statement.bindLong(11, entity.confirmedBytes)
        // The Int counter is widened to a Long for binding; find and pendingDates narrow it back
        // with toInt.
        statement.bindLong(12, entity.attempts.toLong())
        // Booleans are stored as 1 or 0; the read paths treat any nonzero value as true.
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.datesSynced) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
      }
    }
    this.__updateAdapterOfCameraOriginal = object : EntityDeleteOrUpdateAdapter<CameraOriginal>() {
      // SET `id` writes the entity's own id back, so the key does not change; an id that matches
      // no row changes nothing and raises no error.
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `camera_originals` SET `id` = ?,`account` = ?,`uri` = ?,`generation` = ?,`modified` = ?,`name` = ?,`size` = ?,`sha256` = ?,`state` = ?,`location` = ?,`confirmedBytes` = ?,`attempts` = ?,`verified` = ?,`datesSynced` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: CameraOriginal) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.account)
        statement.bindText(3, entity.uri)
        statement.bindLong(4, entity.generation)
        statement.bindLong(5, entity.modified)
        statement.bindText(6, entity.name)
        statement.bindLong(7, entity.size)
        statement.bindText(8, entity.sha256)
        statement.bindText(9, entity.state)
        val _tmpLocation: String? = entity.location
        if (_tmpLocation == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpLocation)
        }
        statement.bindLong(11, entity.confirmedBytes)
        statement.bindLong(12, entity.attempts.toLong())
        val _tmp: Int = if (entity.verified) 1 else 0
        statement.bindLong(13, _tmp.toLong())
        val _tmp_1: Int = if (entity.datesSynced) 1 else 0
        statement.bindLong(14, _tmp_1.toLong())
        // The 15th placeholder is the WHERE id, bound from the same entity as position 1.
        statement.bindLong(15, entity.id)
      }
    }
  }

  /**
   * Runs inside a write transaction and returns the inserted row's id, which for an entity with id
   * 0 is the key the database assigned.
   */
  public override suspend fun insert(row: CameraOriginal): Long = performSuspending(db, false, true) { _connection ->
    val _result: Long = __insertAdapterOfCameraOriginal.insertAndReturnId(_connection, row)
    _result
  }

  /**
   * Runs inside a write transaction; the row count from handle is discarded, so the caller gets
   * Unit either way.
   */
  public override suspend fun update(row: CameraOriginal): Unit = performSuspending(db, false, true) { _connection ->
    __updateAdapterOfCameraOriginal.handle(_connection, row)
  }

  /**
   * Unlike the other queries this is not suspending; the work happens each time the returned Flow
   * runs its query.
   */
  public override fun stats(account: Long): Flow<CameraBackupStats> {
    val _sql: String = "SELECT COUNT(CASE WHEN verified=1 THEN 1 END) AS verified, COUNT(CASE WHEN verified=0 THEN 1 END) AS pending, COALESCE(SUM(CASE WHEN verified=0 THEN confirmedBytes ELSE 0 END),0) AS received FROM camera_originals WHERE account=?"
    // The table list tells Room which invalidations trigger a re-query, so collectors get fresh
    // counts after every insert, update, retry or wipe on camera_originals.
    return createFlow(db, false, arrayOf("camera_originals")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, account)
        val _result: CameraBackupStats
        // An aggregate without GROUP BY yields one row even when the account has no rows, and
        // COUNT plus COALESCE make that row 0, 0, 0 rather than NULLs.
        if (_stmt.step()) {
          val _tmpVerified: Long
          // Columns are read by position, matching the order verified, pending, received in the
          // SELECT.
          _tmpVerified = _stmt.getLong(0)
          val _tmpPending: Long
          _tmpPending = _stmt.getLong(1)
          val _tmpReceived: Long
          _tmpReceived = _stmt.getLong(2)
          // Example: rows verified=1, verified=0 with 500 confirmed bytes and verified=0 with 300
          // give verified 1, pending 2, received 800; the verified row's bytes are excluded.
          _result = CameraBackupStats(_tmpVerified,_tmpPending,_tmpReceived)
        } else {
          error("The query result was empty, but expected a single row to return a NON-NULL object of type <com.talvanex.familycloud.`data`.CameraBackupStats>.")
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun find(
    account: Long,
    uri: String,
    generation: Long,
    modified: Long,
    size: Long,
  ): CameraOriginal? {
    val _sql: String = "SELECT * FROM camera_originals WHERE account=? AND uri=? AND generation=? AND modified=? AND size=? LIMIT 1"
    // Read-only and without a transaction, since only one SELECT is run.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // Placeholders are 1-based and bound in the same order as the conditions in the SQL.
        _stmt.bindLong(_argIndex, account)
        _argIndex = 2
        _stmt.bindText(_argIndex, uri)
        _argIndex = 3
        _stmt.bindLong(_argIndex, generation)
        _argIndex = 4
        _stmt.bindLong(_argIndex, modified)
        _argIndex = 5
        _stmt.bindLong(_argIndex, size)
        // SELECT * returns columns in table order, so each index is looked up by name; a missing
        // column throws before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfConfirmedBytes: Int = getColumnIndexOrThrow(_stmt, "confirmedBytes")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfDatesSynced: Int = getColumnIndexOrThrow(_stmt, "datesSynced")
        val _result: CameraOriginal?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAccount: Long
          _tmpAccount = _stmt.getLong(_columnIndexOfAccount)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpConfirmedBytes: Long
          _tmpConfirmedBytes = _stmt.getLong(_columnIndexOfConfirmedBytes)
          val _tmpAttempts: Int
          // Narrowed from the stored Long, so a value outside the Int range would be truncated.
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          // Any nonzero stored value reads as true, matching the 1/0 written by the adapters.
          _tmpVerified = _tmp != 0
          val _tmpDatesSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDatesSynced).toInt()
          _tmpDatesSynced = _tmp_1 != 0
          _result = CameraOriginal(_tmpId,_tmpAccount,_tmpUri,_tmpGeneration,_tmpModified,_tmpName,_tmpSize,_tmpSha256,_tmpState,_tmpLocation,_tmpConfirmedBytes,_tmpAttempts,_tmpVerified,_tmpDatesSynced)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override suspend fun pendingDates(account: Long): List<CameraOriginal> {
    val _sql: String = "SELECT * FROM camera_originals WHERE account=? AND verified=1 AND datesSynced=0 ORDER BY id"
    // Same read-only, non-transactional path as find, but every matching row is returned.
    return performSuspending(db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, account)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAccount: Int = getColumnIndexOrThrow(_stmt, "account")
        val _columnIndexOfUri: Int = getColumnIndexOrThrow(_stmt, "uri")
        val _columnIndexOfGeneration: Int = getColumnIndexOrThrow(_stmt, "generation")
        val _columnIndexOfModified: Int = getColumnIndexOrThrow(_stmt, "modified")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSha256: Int = getColumnIndexOrThrow(_stmt, "sha256")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfLocation: Int = getColumnIndexOrThrow(_stmt, "location")
        val _columnIndexOfConfirmedBytes: Int = getColumnIndexOrThrow(_stmt, "confirmedBytes")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfVerified: Int = getColumnIndexOrThrow(_stmt, "verified")
        val _columnIndexOfDatesSynced: Int = getColumnIndexOrThrow(_stmt, "datesSynced")
        // Stays empty when the account has no verified rows with unsynced dates, so callers get an
        // empty list rather than null.
        val _result: MutableList<CameraOriginal> = mutableListOf()
        // Rows arrive in ascending id order from ORDER BY id, and that order is kept in the list.
        while (_stmt.step()) {
          val _item: CameraOriginal
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAccount: Long
          _tmpAccount = _stmt.getLong(_columnIndexOfAccount)
          val _tmpUri: String
          _tmpUri = _stmt.getText(_columnIndexOfUri)
          val _tmpGeneration: Long
          _tmpGeneration = _stmt.getLong(_columnIndexOfGeneration)
          val _tmpModified: Long
          _tmpModified = _stmt.getLong(_columnIndexOfModified)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSha256: String
          _tmpSha256 = _stmt.getText(_columnIndexOfSha256)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpLocation: String?
          if (_stmt.isNull(_columnIndexOfLocation)) {
            _tmpLocation = null
          } else {
            _tmpLocation = _stmt.getText(_columnIndexOfLocation)
          }
          val _tmpConfirmedBytes: Long
          _tmpConfirmedBytes = _stmt.getLong(_columnIndexOfConfirmedBytes)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpVerified: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfVerified).toInt()
          _tmpVerified = _tmp != 0
          val _tmpDatesSynced: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfDatesSynced).toInt()
          _tmpDatesSynced = _tmp_1 != 0
          _item = CameraOriginal(_tmpId,_tmpAccount,_tmpUri,_tmpGeneration,_tmpModified,_tmpName,_tmpSize,_tmpSha256,_tmpState,_tmpLocation,_tmpConfirmedBytes,_tmpAttempts,_tmpVerified,_tmpDatesSynced)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Runs in a write transaction and clears the table for all accounts, which also makes any stats
   * Flow re-emit zero counts.
   */
  public override suspend fun wipe(): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "DELETE FROM camera_originals"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      // A DELETE yields no result rows, so one step runs the statement to completion.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Only the given account's unverified rows are reset; verified rows keep their attempts value.
   */
  public override suspend fun retry(account: Long): Unit = performSuspending(db, false, true) { _connection ->
    val _sql: String = "UPDATE camera_originals SET attempts=0 WHERE account=? AND verified=0"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, account)
      // One step runs the UPDATE; the number of rows changed is not reported.
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because every type mapping, including Boolean to 1/0, is written inline in the bind
     * and read code above.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
