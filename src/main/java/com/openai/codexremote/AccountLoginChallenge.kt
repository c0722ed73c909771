/*
 * Carries a login challenge's type plus its optional id, codes and URLs.
 */
package com.openai.codexremote

data class AccountLoginChallenge(
    val type: String,
    val loginId: String? = null,
    val verificationUrl: String? = null,
    val userCode: String? = null,
    val authUrl: String? = null,
)
