package br.com.tallavo.player.nativecore

/** Access-ordered image cache that keeps at most 24 entries. */
class UiImageCache : LinkedHashMap<String, ByteArray>(16, 0.75f, true) {
    /**
     * With access order, reads count as use, so the least recently read entry is evicted.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ByteArray>?): Boolean =
        size > 24
}
