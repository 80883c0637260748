package ir.galnemex.commons.event_logging.model;

//This may be improved to contain any aspect of the system's context that
//may be useful for EventLog.
public class EventLogContextInterface {
}
