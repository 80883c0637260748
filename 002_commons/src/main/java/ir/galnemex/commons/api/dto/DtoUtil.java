/*
 * Static helpers that move data between entities and DTOs in both directions. The getEntities
 * family turns each DTO into an entity through a finder, and the _Nullable and _NotNull variants
 * fix what a null input yields. The uid overloads wrap an EntityByExtuidFinder in
 * EntityByDtoFinder_ByUid. The create and convert helpers make a DTO from a factory, a
 * FieldInfoContext or a class, then call loadFrom on it; the class path may pick a subclass from
 * the object's category key. saveDtoAndGetObject goes the other way, through saveTo.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonSubTypes;

import ir.galnemex.commons.api.search.EntityByDtoFinder;
import ir.galnemex.commons.api.search.EntityByDtoFinder_ByUid;
import ir.galnemex.commons.api.search.InvalidDtoException;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.CategoryKeyProvider;
import ir.galnemex.commons.model.EntityByExtuidFinder;
import ir.galnemex.commons.model.UIDProvider;
import ir.galnemex.commons.util.containers.CollectionsUtil;

import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.collections4.Factory;

public class DtoUtil {
	
	private DtoUtil() {
		
	}
	
	/**
	 * gets the findable object of a class given a collection of dtos of an other class.
	 * 
	 * on a null collection of dtos, the collection will remain unchanged.
	 * 
	 * @param dtoItems
	 *            a {@code Collection} of {@code D} as {@code dto}.
	 * @param entityCollection
	 *            is the given collection in which the {@code E} objects can be added.
	 * @param entityByDtoFinder
	 *            is the {@linkplain EntityByDtoFinder} object to find {@code E} objects with.
	 * @return the given entityCollection containing {@code E} objects found by the finder with respect to the given {@code D} collection {@code dtoItems}.
	 * @throws InvalidDtoException
	 */
	@SuppressWarnings("deprecation")
	public static <E, D> Collection<E> getEntities(final Collection<D> dtoItems, final Collection<E> entityCollection,
			final EntityByDtoFinder<E, D> entityByDtoFinder) throws InvalidDtoException {
		if (dtoItems != null) {
			for (final D dto : dtoItems) {
				// Each finder result is added as returned. An InvalidDtoException from the finder
				// stops the loop, and the entities found before it stay in the caller's
				// collection.
				entityCollection.add(entityByDtoFinder.findByDto(dto));
			}
		}
		return entityCollection;
	}
	
	@SuppressWarnings("deprecation")
	public static <E, D> Collection<E> getEntities(final Collection<D> DTOItems, final EntityByDtoFinder<E, D> entityByDtoFinder)
			throws InvalidDtoException {
		return getEntities(DTOItems, new ArrayList<E>(CollectionsUtil.getSize(DTOItems)), entityByDtoFinder);
	}
	
	public static <E, D> Collection<E> getEntities_Nullable(final Collection<D> dtoItems, final EntityByDtoFinder<E, D> entityByDtoFinder)
			throws InvalidDtoException {
		// Keeps null distinct from empty: a null input gives null here, whereas an empty input
		// gives a new empty list.
		if (dtoItems == null) {
			return null;
		} else {
			return getEntities(dtoItems, entityByDtoFinder);
		}
	}
	
	public static <E, D> Collection<E> getEntities_NotNull(final Collection<D> dtoItems, final EntityByDtoFinder<E, D> entityByDtoFinder)
			throws InvalidDtoException {
		// Rejects a null input with InvalidDtoException instead of returning null or an empty
		// list.
		if (dtoItems == null) {
			throw new InvalidDtoException("Given collection of DTOs is null.");
		} else {
			return getEntities(dtoItems, entityByDtoFinder);
		}
	}
	
	public static <E extends UIDProvider, D extends UidProviderDTO> Collection<E> getEntities(final Collection<D> dtoItems,
			final EntityByExtuidFinder<? extends E> finder) throws InvalidDtoException {
		return getEntities(dtoItems, new EntityByDtoFinder_ByUid<E, D>(finder));
	}
	
	public static <E extends UIDProvider, D extends UidProviderDTO> Collection<E> getEntities_Nullable(final Collection<D> dtoItems,
			final EntityByExtuidFinder<? extends E> finder) throws InvalidDtoException {
		return getEntities_Nullable(dtoItems, new EntityByDtoFinder_ByUid<E, D>(finder));
	}
	
	public static <E extends UIDProvider, D extends UidProviderDTO> Collection<E> getEntities_NotNull(final Collection<D> dtoItems,
			final EntityByExtuidFinder<? extends E> finder) throws InvalidDtoException {
		return getEntities_NotNull(dtoItems, new EntityByDtoFinder_ByUid<E, D>(finder));
	}
	
	public static <E, D extends SaverDTO<E>> E saveDtoAndGetObject(final D dto, final E object) {
		// The dto is checked first, so (null, null) returns null without error; only a present dto
		// with a null target throws.
		if (dto == null) {
			return null;
		}
		if (object == null) {
			throw new IllegalArgumentException("entity to save is null.");
		}
		dto.saveTo(object);
		return object;
	}
	
	public static <D> D createDto(final FieldInfoContext<D> fieldInfoContext) {
		return fieldInfoContext.createDto();
	}
	
	public static <D> D createDto(final Class<D> dtoClass) {
		try {
			// Needs an accessible no-argument constructor; instantiation and access failures are
			// rethrown as IllegalArgumentException naming the class.
			return dtoClass.newInstance();
		} catch (InstantiationException | IllegalAccessException e) {
			throw new IllegalArgumentException("Could not instanciate dto from class " + dtoClass, e);
		}
	}
	
	public static <D> Class<? extends D> findChildDtoClass(final Class<D> rootDtoClass, final Object object) {
		Class<? extends D> subclazz = rootDtoClass;
		final JsonSubTypes jsonSubTypes = rootDtoClass.getAnnotation(JsonSubTypes.class);
		// If the root class has no JsonSubTypes annotation, or the object does not provide a
		// category key, the root class is kept.
		if (jsonSubTypes != null && object instanceof CategoryKeyProvider) {
			final String categoryKey = ((CategoryKeyProvider) object).getCategoryKey();
			final JsonSubTypes.Type types[] = jsonSubTypes.value();
			for (final JsonSubTypes.Type type : types) {
				// The loop does not stop at a match, so the last subtype whose name equals the key
				// wins, and a null key matches nothing. With types a→A and b→B and key "b", the
				// result is B.
				if (type.name().equals(categoryKey)) {
					@SuppressWarnings("unchecked")
					final Class<D> clazz = (Class<D>) type.value();
					subclazz = clazz;
				}
			}
		}
		return subclazz;
	}
	
	public static <D> D createChildDto(final Class<D> dtoClass, final Object object) {
		return createDto(findChildDtoClass(dtoClass, object));
	}
	
	public static <E, D extends LoaderDTO<E>> D createAndLoadChildDto(final Class<D> dtoClass, final E object) {
		// Unlike the createAndLoadDto overloads, a null object is not short-circuited here: the
		// root class is instantiated and loadFrom receives null.
		final D dto = createChildDto(dtoClass, object);
		dto.loadFrom(object);
		return dto;
	}
	
	public static <E, D extends LoaderDTO<E>> D createAndLoadDto(final Factory<D> dtoFactory, final E object) {
		if (object == null) {
			return null;
		}
		// A null object yields null, so convertCollection puts a null entry in the list for each
		// null element.
		final D dto = dtoFactory.create();
		dto.loadFrom(object);
		return dto;
	}
	
	public static <E, D extends LoaderDTO<E>> D createAndLoadDto(final FieldInfoContext<D> fieldInfoContext, final E object) {
		if (object == null) {
			return null;
		}
		final D dto = createDto(fieldInfoContext);
		dto.loadFrom(object);
		return dto;
	}
	
	public static <E, D extends LoaderDTO<E>> D createAndLoadDto(final Class<D> dtoClass, final E object) {
		if (object == null) {
			return null;
		}
		final D dto = createDto(dtoClass);
		dto.loadFrom(object);
		return dto;
	}
	
	protected static <E, D extends LoaderDTO<E>, C extends Collection<D>> C convertCollection(final Collection<E> objects, final C dtoCollection,
			final Factory<D> dtoFactory) {
		// The creator argument is checked before the elements, so this throws even when objects is
		// null.
		if (dtoFactory == null) {
			throw new IllegalArgumentException("dtoFactory is null");
		}
		
		// A null source collection leaves dtoCollection unchanged, and it is returned as is.
		if (objects != null) {
			for (final E object : objects) {
				dtoCollection.add(createAndLoadDto(dtoFactory, object));
			}
		}
		
		return dtoCollection;
	}
	
	protected static <E, D extends LoaderDTO<E>, C extends Collection<D>> C convertCollection(final Collection<E> objects, final C dtoCollection,
			final FieldInfoContext<D> fieldInfoContext) {
		if (fieldInfoContext == null) {
			throw new IllegalArgumentException("fieldInfoContext is null");
		}
		
		if (objects != null) {
			for (final E object : objects) {
				dtoCollection.add(createAndLoadDto(fieldInfoContext, object));
			}
		}
		
		return dtoCollection;
	}
	
	protected static <E, D extends LoaderDTO<E>, C extends Collection<D>> C convertCollection(final Collection<E> objects, final C dtoCollection,
			final Class<D> dtoClass) {
		if (dtoClass == null) {
			throw new IllegalArgumentException("dtoClass is null");
		}
		
		if (objects != null) {
			for (final E object : objects) {
				// Each element goes through createAndLoadChildDto, so the DTOs may be different
				// subclasses of dtoClass, chosen by each element's category key.
				dtoCollection.add(createAndLoadChildDto(dtoClass, object));
			}
		}
		
		return dtoCollection;
	}
	
	public static <E, D extends LoaderDTO<E>> Collection<D> convertCollection(final Collection<E> objects, final Factory<D> dtoFactory) {
		return convertCollection(objects, new ArrayList<D>(CollectionsUtil.getSize(objects)), dtoFactory);
	}
	
	public static <E, D extends LoaderDTO<E>> Collection<D> convertCollection(final Collection<E> objects, final FieldInfoContext<D> fieldInfoContext) {
		return convertCollection(objects, new ArrayList<D>(CollectionsUtil.getSize(objects)), fieldInfoContext);
	}
	
	public static <E, D extends LoaderDTO<E>> Collection<D> convertCollection(final Collection<E> objects, final Class<D> dtoClass) {
		return convertCollection(objects, new ArrayList<D>(CollectionsUtil.getSize(objects)), dtoClass);
	}
	
}
