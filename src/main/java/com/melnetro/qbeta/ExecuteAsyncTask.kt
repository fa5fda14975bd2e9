/*
 * Runs onPreExecute, then doInBackground on the IO dispatcher, then passes that result to
 * onPostExecute back in the calling coroutine's context.
 */
package com.melnetro.qbeta

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun <T,U> executeAsyncTask(
    onPreExecute: () -> Unit,
    onPostExecute: (T) -> U,
    doInBackground: () -> T) {

    onPreExecute()
    val result = withContext(Dispatchers.IO) {
        doInBackground()
    }

    onPostExecute(result)
}
