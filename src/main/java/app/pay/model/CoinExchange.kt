/*
 * Describes exchanging an amount from one coin kind to another, with optional extra text.
 */
package app.pay.model

class CoinExchange(val fromKind: String,
                   val toKind: String,
                   val amount: Long,
                   val extra: String?)
