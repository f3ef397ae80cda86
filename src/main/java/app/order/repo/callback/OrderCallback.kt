/*
 * Callback delivering the OrderData whose id feeds createAndPay's payment step.
 */
package app.order.repo.callback

import app.pay.model.coin.OrderData

interface OrderCallback : Callback<OrderData>
