/*
 * JSON body of the redeem POST: scanned token and device label.
 */
package com.calvelia.p8.data

import kotlinx.serialization.Serializable

@Serializable data class RedeemReq(val token: String, val device: String)
