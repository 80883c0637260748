package ir.galnemex.commons.security;

import com.google.common.util.concurrent.RateLimiter;

import java.util.HashMap;
import java.util.Map;

public class RequestRateLimiter {

    private Map<String, RateLimiter> requestRateLimiterMap;
    private double permitsPerSecond;

    public RequestRateLimiter(double permitsPerSecond) {
	requestRateLimiterMap = new HashMap<>();
	this.permitsPerSecond = permitsPerSecond;
    }

    public boolean tryAcquireForKey(String key) {
	RateLimiter limiter = requestRateLimiterMap.get(key);
	if (limiter != null) {
	    return limiter.tryAcquire();
	}
	limiter = RateLimiter.create(permitsPerSecond);
	requestRateLimiterMap.put(key, limiter);
	return limiter.tryAcquire();
    }

}
