/*
 * Pairs the referrer details with an ad id that is read-only from outside; adId keeps its default
 * only through the no-argument constructor.
 */
package referrer.model

import com.android.installreferrer.api.ReferrerDetails

open class ReferrerInfo {

    var referrerDetails: ReferrerDetails? = null
        private set
    //默认是空字符串
    var adId: String? = ""
        private set

    constructor(referrerDetails: ReferrerDetails?, adId: String?) {
        this.referrerDetails = referrerDetails
        this.adId = adId
    }

    constructor()
}
