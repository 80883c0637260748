package ir.galnemex.commons.security.ip_throttling;

import com.google.common.util.concurrent.RateLimiter;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * holds a {@link ConcurrentHashMap} to create and return {@link RateLimiter} for keys
 * used.
 */
public class MultipleRateLimiter {

    private Map<String, RateLimiter> requestRateLimiterMap;
    private double permitsPerSecond;

    public MultipleRateLimiter(double permitsPerSecond) {
	requestRateLimiterMap = new ConcurrentHashMap<>();
	this.permitsPerSecond = permitsPerSecond;
    }
    /**
     * Acquires a permit from the {@link RateLimiter} of the given key, creating
     * it on first use, only if it can be acquired immediately without delay.
     * @return {@code true} if the permit was acquired, {@code false} otherwise
     */
    public boolean tryAcquire(String key) {
	RateLimiter limiter = requestRateLimiterMap.computeIfAbsent(key, k -> RateLimiter.create(permitsPerSecond));
	return limiter.tryAcquire();
    }

}
