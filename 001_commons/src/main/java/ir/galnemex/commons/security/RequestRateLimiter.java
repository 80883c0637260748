/*
 * Keeps one Guava RateLimiter per string key, made on first use at the shared rate, so each key is
 * throttled on its own and callers get an answer at once without waiting.
 */
package ir.galnemex.commons.security;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class RequestRateLimiter {

    private Map<String, RateLimiter> requestRateLimiterMap;
    private double permitsPerSecond;

    public RequestRateLimiter(double permitsPerSecond) {
	requestRateLimiterMap = Collections.synchronizedMap(new HashMap<>());
	this.permitsPerSecond = permitsPerSecond;
    }

    public boolean tryAcquireForKey(String key) {
	// Entries are only ever added to the map, one per key seen.
	RateLimiter limiter = requestRateLimiterMap.computeIfAbsent(key, k -> RateLimiter.create(permitsPerSecond));
	return limiter.tryAcquire();
    }

}
