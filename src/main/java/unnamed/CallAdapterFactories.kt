package unnamed

import retrofit2.CallAdapter
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory

/** Lets retrofit services return RxJava 2 types. */
object CallAdapterFactories {
    fun create(): CallAdapter.Factory = RxJava2CallAdapterFactory.create()
}
