package com.fenvaro.screen.library.data

import androidx.room.Entity
import androidx.room.PrimaryKey

/** A media row moved to the recycle bin, by its MediaStore id. */
@Entity
data class TrashMedia(@PrimaryKey val id: Long)
