package promotion

/** A promoted app offered as a gift in the exit dialogs. */
data class AdGift(
    val packageName: String,
    val title: String,
    val description: String,
    val shortDescription: String,
    val iconUrl: String,
)
