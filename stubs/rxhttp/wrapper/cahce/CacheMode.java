// Stand-in for RxHttp's cache mode enum (package spelled "cahce" as in the original API).
package rxhttp.wrapper.cahce;

/**
 * Only one constant here; RxHttp's enum also has ONLY_NETWORK and others.
 */
public enum CacheMode {
    /** Network first; successful bodies are cached and replayed when the network request fails. */
    REQUEST_NETWORK_FAILED_READ_CACHE
}
