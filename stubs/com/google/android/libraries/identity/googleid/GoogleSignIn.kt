// Stand-in for Google sign-in (not rebuilt here): an unsigned ID token (JWT, "alg":"none").
package com.google.android.libraries.identity.googleid

import android.util.Base64.*
import org.json.JSONObject

object GoogleSignIn {
    fun idToken(serverClientId: String, nonce: String) =
        listOf("{\"alg\":\"none\"}", JSONObject().put("aud", serverClientId).put("nonce", nonce).toString())
            .joinToString(".", postfix = ".") { encodeToString(it.toByteArray(), URL_SAFE or NO_PADDING or NO_WRAP) }
}
