/*
 * Declares a class with no fields or methods.
 */
package ir.galnemex.commons.cm.api.entity_type.dto;

public class EntityTypeProcessedDTO {
}
