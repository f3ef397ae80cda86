package app.radar.base

/**
 * The settings every probe kind shares; the property names are the JSON keys of a mode_* block.
 * open switches the kind on, total is the number of rounds over hosts and interval the seconds
 * between rounds.
 */
open class BasePingConfig(val open: Boolean, val total: Long, val interval: Long, val hosts: List<String>)
