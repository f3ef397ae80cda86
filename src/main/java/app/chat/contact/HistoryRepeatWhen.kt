/*
 * Holds the state shared by every round of one history request. Given the completion stream, it
 * resubscribes only while HistoryRepeatCondition holds.
 */
package app.chat.contact

import com.ralmevia.chatdata.entity.IChatMessage
import rx.Observable
import rx.functions.Func1
import kotlin.jvm.internal.Ref

internal class HistoryRepeatWhen (val owner: MessageSync,
                                             val moreCount :Ref.IntRef,
                                             val resultList:ArrayList<IChatMessage>,
                                             val historyLimit:Int,
                                             val isNetFine:Array<Boolean>
): Func1<Observable<out Void>,Observable<*>>{
    override fun call(observable: Observable<out Void>?): Observable<*> {
        // takeWhile completes the notification stream once the condition is false, and that ends
        // the repeated history stream.
        return observable!!.takeWhile(HistoryRepeatCondition(this))
    }
}
