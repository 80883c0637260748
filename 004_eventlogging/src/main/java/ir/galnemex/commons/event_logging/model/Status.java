package ir.galnemex.commons.event_logging.model;

/**
 * Outcome of a logged event. Entries store getCode(), and queries filter on that code.
 */
public enum Status {
    FAILED(0), SUCCEEDED(1);

    private final int code;

    private Status(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * The status with this code, or null for a null or unknown code (no status filter).
     */
    public static Status toStatus(Integer code) {
        if (code != null) {
            for (Status status : values()) {
                if (status.code == code.intValue())
                    return status;
            }
        }
        return null;
    }
}
