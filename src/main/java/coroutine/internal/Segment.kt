package coroutine.internal

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext

/**
 * A list node that counts its cleaned slots and the pointers to it
 * in [cleanedAndPointers].
 */
abstract class Segment<S : Segment<S>>(
    /**
     * Segment id.
     */
    @JvmField val id: Long,
    prev: S?,
    pointers: Int
) : uc.e_2<S>(prev), pc.x1_2 {

    /**
     * The lower 16 bits count the cleaned slots,
     * the upper bits count the pointers to this segment.
     */
    @Volatile
    private var cleanedAndPointers = pointers shl POINTERS_SHIFT

    /**
     * The whole word equals maxSlots only when no pointers remain and every slot is cleaned. With
     * maxSlots 32 and one pointer, 65536 + 32 = 65568, which is not 32.
     */
    override fun h(): Boolean =
        cleanedAndPointers.let { it == maxSlots && !i() }

    /**
     * Increments the pointers counter unless all slots are cleaned
     * and [i] is false; returns whether the counter was incremented.
     */
    fun tryIncPointers(): Boolean {
        // Retry when another thread changed the counter between the read and the compareAndSet.
        while (true) {
            val cur = cleanedAndPointersUpdater.get(this)
            if (cur == maxSlots && !i()) return false
            if (cleanedAndPointersUpdater.compareAndSet(this, cur, cur + POINTERS_INC)) return true
        }
    }

    /**
     * Decrements the pointers counter and returns `true`
     * if all slots are cleaned afterwards and [i] is false.
     */
    fun decPointers() =
        cleanedAndPointersUpdater.addAndGet(this, -POINTERS_INC) ==
                maxSlots && !i()

    /**
     * Counts a cleaned slot and calls [k] once the counter reaches [maxSlots].
     */
    fun onSlotCleared() {
        // The result includes the pointer bits, so k runs only on the clear that fills the last
        // slot while no pointers remain.
        if (cleanedAndPointersUpdater.incrementAndGet(this) == maxSlots) k()
    }

    /**
     * Number of slots in this segment.
     */
    abstract val maxSlots: Int

    /**
     * Cleans the slot.
     *
     * @param index the index of the cleaned slot.
     * @param cause the cause of the cancellation.
     * @param context the context of the cancelled continuation.
     */
    abstract fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext)

    companion object {
        // Cleaned counts share the low 16 bits, so maxSlots must stay below 65536 or it spills
        // into the pointer count.
        private const val POINTERS_SHIFT = 16
        private const val POINTERS_INC = 1 shl POINTERS_SHIFT

        private val cleanedAndPointersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(Segment::class.java, "cleanedAndPointers")
    }
}
