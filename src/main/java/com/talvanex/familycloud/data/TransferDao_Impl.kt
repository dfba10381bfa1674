/*
 * Stores and reads TransferRow records in the SQLite `transfers` table through Room's connection
 * API. Two adapters, built once in the constructor, bind a row's twelve fields to positional
 * parameters for insert and update. The suspend writes run in write transactions via
 * performSuspending, and nextRunnable reads on a read-only connection. observeAll and
 * observeActiveCount return Flows that re-run their query whenever the `transfers` table is
 * written. Binder parameter order must match the SQL column lists, while reads look columns up by
 * name, so they do not depend on the column order of SELECT *.
 */
package com.talvanex.familycloud.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlinx.coroutines.flow.Flow
import kotlin.reflect.KClass

@Suppress("UNCHECKED_CAST", "NAME_SHADOWING", "LocalVariableName")
public class TransferDao_Impl(
  __db: RoomDatabase,
) : TransferDao {
  /**
   * Database through which every DAO call obtains its connection and transaction.
   */
  private val __db: RoomDatabase

  private val __insertAdapterOfTransferRow: EntityInsertAdapter<TransferRow>

  private val __updateAdapterOfTransferRow: EntityDeleteOrUpdateAdapter<TransferRow>
  init {
    this.__db = __db
    this.__insertAdapterOfTransferRow = object : EntityInsertAdapter<TransferRow>() {
      // nullif(?, 0) turns an id of 0 into NULL, so AUTOINCREMENT assigns a fresh id; a row with
      // id 0 might be stored as id 5, and insert returns that 5. A nonzero id is inserted as
      // given, and OR ABORT makes a duplicate id fail with a constraint error.
      protected override fun createQuery(): String = "INSERT OR ABORT INTO `transfers` (`id`,`name`,`space`,`destPath`,`size`,`sourceUri`,`state`,`tusLocation`,`bytesConfirmed`,`attempts`,`errorCopy`,`createdAt`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TransferRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.space)
        statement.bindText(4, entity.destPath)
        statement.bindLong(5, entity.size)
        statement.bindText(6, entity.sourceUri)
        statement.bindText(7, entity.state)
        // The two nullable columns are bound as explicit NULLs because bindText only accepts a
        // non-null String.
        val _tmpTusLocation: String? = entity.tusLocation
        if (_tmpTusLocation == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTusLocation)
        }
        statement.bindLong(9, entity.bytesConfirmed)
        // attempts is an Int on the row but is stored as INTEGER via bindLong; reads narrow it
        // back with toInt.
        statement.bindLong(10, entity.attempts.toLong())
        val _tmpErrorCopy: String? = entity.errorCopy
        if (_tmpErrorCopy == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpErrorCopy)
        }
        statement.bindLong(12, entity.createdAt)
      }
    }
    this.__updateAdapterOfTransferRow = object : EntityDeleteOrUpdateAdapter<TransferRow>() {
      // Matches on the row's own id, so a row whose id is not in the table changes nothing and
      // raises no error.
      protected override fun createQuery(): String = "UPDATE OR ABORT `transfers` SET `id` = ?,`name` = ?,`space` = ?,`destPath` = ?,`size` = ?,`sourceUri` = ?,`state` = ?,`tusLocation` = ?,`bytesConfirmed` = ?,`attempts` = ?,`errorCopy` = ?,`createdAt` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: TransferRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.name)
        statement.bindText(3, entity.space)
        statement.bindText(4, entity.destPath)
        statement.bindLong(5, entity.size)
        statement.bindText(6, entity.sourceUri)
        statement.bindText(7, entity.state)
        val _tmpTusLocation: String? = entity.tusLocation
        if (_tmpTusLocation == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpTusLocation)
        }
        statement.bindLong(9, entity.bytesConfirmed)
        statement.bindLong(10, entity.attempts.toLong())
        val _tmpErrorCopy: String? = entity.errorCopy
        if (_tmpErrorCopy == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpErrorCopy)
        }
        statement.bindLong(12, entity.createdAt)
        // Parameter 13 feeds the WHERE clause; parameter 1 writes the same id back, so the key
        // never changes.
        statement.bindLong(13, entity.id)
      }
    }
  }

  /**
   * Returns the row id SQLite assigned or accepted, which callers need when they passed id 0.
   */
  public override suspend fun insert(row: TransferRow): Long = performSuspending(__db, false, true)
      { _connection ->
    __insertAdapterOfTransferRow.insertAndReturnId(_connection, row)
  }

  /**
   * The affected-row count from handle is discarded, so callers cannot tell whether a row matched.
   */
  public override suspend fun update(row: TransferRow): Unit = performSuspending(__db, false, true)
      { _connection ->
    __updateAdapterOfTransferRow.handle(_connection, row)
  }

  /**
   * Emits the whole table, newest createdAt first, with ties broken by the higher id; rows with
   * createdAt 100 and ids 3 and 4 come out as 4 and then 3.
   */
  public override fun observeAll(): Flow<List<TransferRow>> {
    val _sql: String = "SELECT * FROM transfers ORDER BY createdAt DESC, id DESC"
    // Listing "transfers" makes the Flow re-query after any committed write to that table,
    // including insert, update, requeue, prune and wipe.
    return createFlow(__db, false, arrayOf("transfers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Columns are resolved by name once per query, and a missing column throws before any row
        // is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfDestPath: Int = getColumnIndexOrThrow(_stmt, "destPath")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTusLocation: Int = getColumnIndexOrThrow(_stmt, "tusLocation")
        val _columnIndexOfBytesConfirmed: Int = getColumnIndexOrThrow(_stmt, "bytesConfirmed")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfErrorCopy: Int = getColumnIndexOrThrow(_stmt, "errorCopy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: MutableList<TransferRow> = mutableListOf()
        // Each step advances one row until none remain; an empty table yields an empty list, not
        // null.
        while (_stmt.step()) {
          val _item: TransferRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpDestPath: String
          _tmpDestPath = _stmt.getText(_columnIndexOfDestPath)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTusLocation: String?
          if (_stmt.isNull(_columnIndexOfTusLocation)) {
            _tmpTusLocation = null
          } else {
            _tmpTusLocation = _stmt.getText(_columnIndexOfTusLocation)
          }
          val _tmpBytesConfirmed: Long
          _tmpBytesConfirmed = _stmt.getLong(_columnIndexOfBytesConfirmed)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpErrorCopy: String?
          if (_stmt.isNull(_columnIndexOfErrorCopy)) {
            _tmpErrorCopy = null
          } else {
            _tmpErrorCopy = _stmt.getText(_columnIndexOfErrorCopy)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _item = TransferRow(_tmpId,_tmpName,_tmpSpace,_tmpDestPath,_tmpSize,_tmpSourceUri,_tmpState,_tmpTusLocation,_tmpBytesConfirmed,_tmpAttempts,_tmpErrorCopy,_tmpCreatedAt)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the lowest-id row whose state is QUEUED, RUNNING or FAILED and whose attempts is below
   * 8, or null. A row with attempts 8 is skipped until requeue resets it. RUNNING rows qualify, so
   * a row still RUNNING is returned again by a later call.
   */
  public override suspend fun nextRunnable(): TransferRow? {
    val _sql: String =
        "SELECT * FROM transfers WHERE state IN ('QUEUED', 'RUNNING', 'FAILED') AND attempts < 8 ORDER BY id LIMIT 1"
    // Runs read-only and outside a transaction.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfName: Int = getColumnIndexOrThrow(_stmt, "name")
        val _columnIndexOfSpace: Int = getColumnIndexOrThrow(_stmt, "space")
        val _columnIndexOfDestPath: Int = getColumnIndexOrThrow(_stmt, "destPath")
        val _columnIndexOfSize: Int = getColumnIndexOrThrow(_stmt, "size")
        val _columnIndexOfSourceUri: Int = getColumnIndexOrThrow(_stmt, "sourceUri")
        val _columnIndexOfState: Int = getColumnIndexOrThrow(_stmt, "state")
        val _columnIndexOfTusLocation: Int = getColumnIndexOrThrow(_stmt, "tusLocation")
        val _columnIndexOfBytesConfirmed: Int = getColumnIndexOrThrow(_stmt, "bytesConfirmed")
        val _columnIndexOfAttempts: Int = getColumnIndexOrThrow(_stmt, "attempts")
        val _columnIndexOfErrorCopy: Int = getColumnIndexOrThrow(_stmt, "errorCopy")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _result: TransferRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpName: String
          _tmpName = _stmt.getText(_columnIndexOfName)
          val _tmpSpace: String
          _tmpSpace = _stmt.getText(_columnIndexOfSpace)
          val _tmpDestPath: String
          _tmpDestPath = _stmt.getText(_columnIndexOfDestPath)
          val _tmpSize: Long
          _tmpSize = _stmt.getLong(_columnIndexOfSize)
          val _tmpSourceUri: String
          _tmpSourceUri = _stmt.getText(_columnIndexOfSourceUri)
          val _tmpState: String
          _tmpState = _stmt.getText(_columnIndexOfState)
          val _tmpTusLocation: String?
          if (_stmt.isNull(_columnIndexOfTusLocation)) {
            _tmpTusLocation = null
          } else {
            _tmpTusLocation = _stmt.getText(_columnIndexOfTusLocation)
          }
          val _tmpBytesConfirmed: Long
          _tmpBytesConfirmed = _stmt.getLong(_columnIndexOfBytesConfirmed)
          val _tmpAttempts: Int
          _tmpAttempts = _stmt.getLong(_columnIndexOfAttempts).toInt()
          val _tmpErrorCopy: String?
          if (_stmt.isNull(_columnIndexOfErrorCopy)) {
            _tmpErrorCopy = null
          } else {
            _tmpErrorCopy = _stmt.getText(_columnIndexOfErrorCopy)
          }
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          _result = TransferRow(_tmpId,_tmpName,_tmpSpace,_tmpDestPath,_tmpSize,_tmpSourceUri,_tmpState,_tmpTusLocation,_tmpBytesConfirmed,_tmpAttempts,_tmpErrorCopy,_tmpCreatedAt)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts only QUEUED and RUNNING rows; FAILED, DONE and other states are excluded.
   */
  public override fun observeActiveCount(): Flow<Int> {
    val _sql: String =
        "SELECT COUNT(*) FROM transfers WHERE state IN ('QUEUED', 'RUNNING')"
    return createFlow(__db, false, arrayOf("transfers")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: Int
        // COUNT(*) yields one row even on an empty table, so the 0 fallback covers only a missing
        // row.
        if (_stmt.step()) {
          val _tmp: Int
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Sets the state to QUEUED, clears errorCopy and resets attempts to 0, which lets nextRunnable's
   * attempts < 8 filter admit the row again. An unknown id changes nothing.
   */
  public override suspend fun requeue(id: Long): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "UPDATE transfers SET state = 'QUEUED', errorCopy = NULL, attempts = 0 WHERE id = ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, id)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Deletes only DONE and MERGE_SKIPPED rows with createdAt strictly below olderThan, in whatever
   * unit createdAt holds. With olderThan 1000, a row at 999 is removed and a row at 1000 is kept.
   */
  public override suspend fun pruneFinished(olderThan: Long): Unit =
      performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transfers WHERE state IN ('DONE', 'MERGE_SKIPPED') AND createdAt < ?"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      var _argIndex: Int = 1
      _stmt.bindLong(_argIndex, olderThan)
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  /**
   * Removes every row regardless of state; observers then emit an empty list and a count of 0.
   */
  public override suspend fun wipe(): Unit = performSuspending(__db, false, true) { _connection ->
    val _sql: String = "DELETE FROM transfers"
    val _stmt: SQLiteStatement = _connection.prepare(_sql)
    try {
      _stmt.step()
    } finally {
      _stmt.close()
    }
  }

  public companion object {
    /**
     * Empty because no column needs a type converter; TransferDb_Impl reports this list for
     * TransferDao.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
