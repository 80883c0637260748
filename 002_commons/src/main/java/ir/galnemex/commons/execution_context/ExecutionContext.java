package ir.galnemex.commons.execution_context;

import java.util.Date;

/**
 * What is known of the work the current thread does: where it came from, the client IP, the
 * username and when it started. Closing it forgets all of them.
 */
public class ExecutionContext implements AutoCloseable {

    private String source;
    private String ipAddress;
    private String username;
    private Date timestamp;

    public void setSource(String source) {
        this.source = source;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setTimestamp(Date timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public void close() {
        source = null;
        ipAddress = null;
        username = null;
        timestamp = null;
    }

}
