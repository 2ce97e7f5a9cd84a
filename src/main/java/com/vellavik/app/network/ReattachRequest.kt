/*
 * Request body for the registry's reattach call, carrying only an email.
 */
package com.vellavik.app.network

data class ReattachRequest(val email: String)
