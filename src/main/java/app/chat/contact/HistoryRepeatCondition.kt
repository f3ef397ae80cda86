/*
 * Decides after each history round whether another round runs. It counts rounds, logs the count
 * when logging is enabled, and continues only while the result list is below the limit and the
 * network has not come back empty.
 */
package app.chat.contact

import android.util.Log
import app.chat.log.LogConfig
import rx.functions.Func1

internal class HistoryRepeatCondition(private val outer:HistoryRepeatWhen) :Func1<Void,Boolean>{
    override fun call(avoid: Void?): Boolean {
        outer.moreCount.element = outer.moreCount.element!! + 1

        if (LogConfig.isEnabled()) {
            Log.i(outer.owner.tag,"getHistoryMessage: moreCnt :" + outer.moreCount.element)
        }
        return outer.resultList!!.size < outer.historyLimit && outer.isNetFine[0]
    }

}
