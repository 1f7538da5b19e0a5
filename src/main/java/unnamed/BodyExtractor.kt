package unnamed

import okhttp3.ResponseBody
import retrofit2.Call

/** Runs a call and returns its body text; an HTTP error without a body throws. */
object BodyExtractor {
    fun extract(call: Call<ResponseBody>): String = call.bodyString()

    fun readBody(call: Call<ResponseBody>): String = extract(call)

    fun readText(call: Call<ResponseBody>): String = extract(call)
}
