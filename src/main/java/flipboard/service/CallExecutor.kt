/*
 * Runs a Retrofit call synchronously as an RxJava map step and returns its raw response, turning
 * an IOException into an unchecked error.
 */
package flipboard.service

import java.io.IOException
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.Response
import rx.functions.Func1

/**
 * Used as a map function: the call runs on whatever thread the stream is running on when the item
 * arrives.
 */
internal object CallExecutor : Func1<Any, Response<ResponseBody>> {
    override fun call(o: Any): Response<ResponseBody> {
        // Generics are erased, so only the Call type is checked here; any other input fails with
        // ClassCastException.
        @Suppress("UNCHECKED_CAST")
        return execute(o as Call<ResponseBody>)
    }

    private fun execute(call: Call<ResponseBody>): Response<ResponseBody> {
        try {
            return call.execute()
        } catch (e: IOException) {
            e.printStackTrace()
            // In an RxJava map, a thrown RuntimeException reaches subscribers as onError.
            throw RuntimeException(e)
        }

    }
}
