package trash

import androidx.room.Dao

/** The recycle bin's queries; nothing in the app queries it yet. */
@Dao
interface TrashDao
