package unnamed

import okhttp3.ResponseBody
import retrofit2.Call

/** Runs a call and returns its body text (see BodyExtractor). */
object CallUtils {
    fun readBody(call: Call<ResponseBody>): String = BodyExtractor.extract(call)
}
