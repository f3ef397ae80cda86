/*
 * Callback delivering CreateOrderData from the plain order-creation request.
 */
package app.order.repo.callback

import app.pay.model.coin.CreateOrderData

interface CreateOrderCallback : Callback<CreateOrderData>
