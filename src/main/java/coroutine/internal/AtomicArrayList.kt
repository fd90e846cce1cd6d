/*
 * A growable array whose slots are atomic references; reads past the current length return null,
 * and writes past it copy everything into a larger array.
 */
package coroutine.internal

import java.util.concurrent.atomic.AtomicReferenceArray

class AtomicArrayList<T>(size: Int) {

    @Volatile
    private var array = AtomicReferenceArray<T>(size)

    fun get(index: Int): T? {
        // The volatile field is read once, so the bounds check and the element read use the same
        // array.
        val array = array
        if (index < array.length()) {
            return array[index]
        }
        return null
    }

    fun set(index: Int, element: T) {
        val array = array
        val oldSize = array.length()
        if (index < oldSize) {
            array[index] = element
        } else {
            // The new length is at least index + 1 and at least double the old one: with length 4,
            // set(9) gives length 10 and set(5) gives 8.
            val newArray = AtomicReferenceArray<T>(maxOf(index + 1, oldSize * 2))
            for (i in 0 until oldSize) {
                newArray[i] = array[i]
            }
            newArray[index] = element
            this.array = newArray
        }
    }

    fun size() = array.length()
}
