package app.chat.api

class ChatConfig {

    /**
     * Insertion-ordered set, so a duplicate id is kept once, in first-add order.
     */
    val ids = linkedSetOf<Int>()
    var firstFlag = true

    var secondFlag = true

}
