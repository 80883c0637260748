package ir.galnemex.commons.model;

/**
 * Combines both interfaces so one bound covers extuid and display string.
 */
public interface UIDAndDisplayStringProvider extends UIDProvider, DisplayStringProvider {
}
