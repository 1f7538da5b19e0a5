package unnamed

import retrofit2.Converter
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.converter.scalars.ScalarsConverterFactory

/** Retrofit converters: JSON through Gson, or plain strings. */
object ConverterFactories {
    fun create(): Converter.Factory = GsonConverterFactory.create()

    fun default(): Converter.Factory = ScalarsConverterFactory.create()
}
