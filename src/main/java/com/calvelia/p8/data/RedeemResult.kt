/*
 * Redeem outcome, sealed so callers handle both a RedeemResponse and an error message.
 */
package com.calvelia.p8.data

sealed class RedeemResult {
    data class Ok(val resp: RedeemResponse) : RedeemResult()
    data class Err(val message: String) : RedeemResult()
}
