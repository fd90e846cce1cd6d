package entity

import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

/** A renderer connected before: its name, description and description URL. */
@Entity(tableName = "device", indices = [Index(value = ["identifierString"], unique = true)])
data class DeviceEntity(
    @PrimaryKey(autoGenerate = true) val id: Long = 0,
    val deviceName: String?,
    val serialNumber: String?,
    val identifierString: String?,
    val connectDate: Long = System.currentTimeMillis()
)
