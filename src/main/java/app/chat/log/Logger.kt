/*
 * Declares debug and info logging calls, each taking a tag and message.
 */
package app.chat.log

interface Logger {

    fun debug(tag: String, msg: String)

    fun info(tag: String, msg: String)

}
