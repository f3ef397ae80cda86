/*
 * Callback delivering a string-keyed map, used by the order payment step.
 */
package app.order.repo.callback

interface MapCallback : Callback<Map<String, Any?>>
