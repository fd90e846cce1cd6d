package store

/** The VIP sale state: a plain SaleStore means no sale. */
open class SaleStore

/** A sale with its discount text, counting down to endTime while isCountingDown. */
class SaleCountdownStore(val text: String, val endTime: Long?, val isCountingDown: Boolean) : SaleStore()
