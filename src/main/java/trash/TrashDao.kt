/*
 * Keeps a table of the media ids in the recycle bin. Inserting an id that is already there
 * replaces its row instead of failing, and getIds returns every stored id.
 */
package trash

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import com.fenvaro.screen.library.data.TrashMedia

/** The recycle bin's queries: the media-store ids of the items moved into the bin. */
@Dao
interface TrashDao {
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun insert(media: TrashMedia)

    @Query("DELETE FROM TrashMedia WHERE id = :id")
    fun delete(id: Long)

    @Query("SELECT id FROM TrashMedia")
    fun getIds(): List<Long>
}
