package ir.galnemex.commons.event_logging.model;

/**
 * Severity of an event log entry. Entries store toInt(), and EventLogDAO filters levels by
 * numeric range, so the numbers grow from TRACE (least severe) to FATAL (most severe). DEFAULT is
 * the level of entries written through the deprecated overloads that take no level.
 */
public enum Level {
    TRACE(0), DEFAULT(1), INFO(2), FATAL(3);

    private final int value;

    private Level(int value) {
        this.value = value;
    }

    public int toInt() {
        return value;
    }

    /**
     * The level whose toInt() equals value; a null or unknown value gives defaultLevel.
     */
    public static Level toLevel(Integer value, Level defaultLevel) {
        if (value != null) {
            for (Level level : values()) {
                if (level.value == value.intValue())
                    return level;
            }
        }
        return defaultLevel;
    }
}
