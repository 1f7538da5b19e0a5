package unnamed

import io.reactivex.Observable
import io.reactivex.ObservableEmitter
import io.reactivex.ObservableSource
import io.reactivex.Observer

/**
 * A source of lists built from a [Source] that pushes its values to a [DataEmitter]; the Java list
 * screens (CnFragment) create it with a lambda.
 */
class DataStream private constructor(private val source: Source) : ObservableSource<List<Any?>> {

    fun interface Source {
        fun subscribe(emitter: DataEmitter)
    }

    override fun subscribe(observer: Observer<in List<Any?>>) {
        Observable.create<List<Any?>> { source.subscribe(DataEmitter(it)) }.subscribe(observer)
    }

    companion object {
        @JvmStatic
        fun create(source: Source): DataStream = DataStream(source)
    }
}

/** The emitter handed to a [DataStream.Source]. */
class DataEmitter(emitter: ObservableEmitter<List<Any?>>) : ObservableEmitter<List<Any?>> by emitter
