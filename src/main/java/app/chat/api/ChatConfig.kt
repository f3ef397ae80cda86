package app.chat.api

class ChatConfig {

    /**
     * Insertion-ordered set, so a duplicate id is kept once, in first-add order.
     */
    val ids = linkedSetOf<Int>()
    var firstFlag = true

    var secondFlag = true

    /**
     * The ids filter applies only with firstFlag set.
     */
    fun filterMessageTypes(): Boolean = firstFlag

    /**
     * With secondFlag set a contact row is written in place; otherwise it is inserted.
     */
    fun contactExists(): Boolean = secondFlag

    fun isSortByVersionId(): Boolean = secondFlag

}
