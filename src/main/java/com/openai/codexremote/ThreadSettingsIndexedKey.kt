package com.openai.codexremote

// Maps an item index to the key of the item at that position.
class ThreadSettingsIndexedKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>
) : Function1<Int, Any?> {

    /**
     * index must lie within items, or the list lookup throws.
     */
    override fun invoke(index: Int): Any? {
        return key.invoke(items[index])
    }
}
