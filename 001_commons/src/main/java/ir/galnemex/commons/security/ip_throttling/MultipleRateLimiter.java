package ir.galnemex.commons.security.ip_throttling;

import com.google.common.util.concurrent.RateLimiter;

import java.util.HashMap;
import java.util.Map;

/**
 * holds a {@link HashMap} to create and return {@link RateLimiter} for keys
 * used.
 */
public class MultipleRateLimiter {

    private Map<String, RateLimiter> requestRateLimiterMap;
    private double permitsPerSecond;

    public MultipleRateLimiter(double permitsPerSecond) {
	requestRateLimiterMap = new HashMap<>();
	this.permitsPerSecond = permitsPerSecond;
    }
    /**
     * Acquires a permit from the {@link RateLimiter} of the given key, creating
     * it on first use, only if it can be acquired immediately without delay.
     * @return {@code true} if the permit was acquired, {@code false} otherwise
     */
    public boolean tryAcquire(String key) {
	RateLimiter limiter = requestRateLimiterMap.get(key);
	if (limiter != null) {
	    return limiter.tryAcquire();
	}
	limiter = RateLimiter.create(permitsPerSecond);
	requestRateLimiterMap.put(key, limiter);
	return limiter.tryAcquire();
    }

}
