package com.openai.codexremote

// Key factory that assigns no key to any item.
object ThreadSettingsNoKey : Function1<Any?, Nothing?> {

    /**
     * Returning null leaves each item keyed by its position.
     */
    override fun invoke(it: Any?): Nothing? {
        return null
    }
}
