/*
 * Contract for resolving an entity from a DTO, rejecting unusable DTOs.
 */
package ir.galnemex.commons.api.search;

public interface EntityByDtoFinder<E, D> {

	E findByDto(D dto) throws InvalidDtoException;
}
