package coroutine.internal

// Wraps a segment-or-closed value; the value itself is kept as it is.
fun <S : Segment<S>> Any?.castSegment(): Any? = this

fun Any?.toSegment(): Segment<*> {
    // The closed marker has no segment, so asking for one throws instead of failing the cast.
    if (this === uc.d_2.a()) throw IllegalStateException("Does not contain segment")
    return this as Segment<*>
}

fun Any?.isClosed() = this === uc.d_2.a()
