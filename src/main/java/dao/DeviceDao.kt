/*
 * Room access to the device table: store a device and find one by name and identifier.
 */
package dao

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import entity.DeviceEntity

@Dao
interface DeviceDao {
    /** A device connected again replaces its row (identifierString is unique). */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(device: DeviceEntity)

    /**
     * Both must match; a null name or uri compares as SQL NULL and finds nothing.
     */
    @Query("SELECT * FROM device WHERE deviceName = :name AND identifierString = :uri LIMIT 1")
    fun findDevice(name: String?, uri: String?): DeviceEntity?
}
