/*
 * Base DTO holding one wrapped object of type T. The one-argument constructor goes through
 * setWrappedEntity, so a subclass that overrides that setter also sees constructor values.
 */
package ir.galnemex.commons.api.dto;

public abstract class AbstractEntityWrapperDTO<T> implements EntityWrapperDTO<T>, RootDTOConstants {
	
	private T wrappedEntity;
	
	public T getWrappedEntity() {
		return wrappedEntity;
	}
	
	@Override
	public void setWrappedEntity(final T wrappedEntity) {
		this.wrappedEntity = wrappedEntity;
	}
	
	public AbstractEntityWrapperDTO() {
	}
	
	public AbstractEntityWrapperDTO(final T wrappedEntity) {
		this.setWrappedEntity(wrappedEntity);
	}
	
}
