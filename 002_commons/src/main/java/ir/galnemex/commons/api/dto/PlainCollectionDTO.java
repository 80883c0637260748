/*
 * Wraps a collection of DTOs so that it reads and writes as a bare JSON array, and converts
 * between that collection and entity collections. The load and createAndLoad overloads fill the
 * items from entities through DtoUtil, using a factory, a field-info context or a DTO class. The
 * getEntities overloads turn the items back into entities through an EntityByDtoFinder, which a
 * BasicEntityMgr-based finder supplies in the mgr overloads. updateCollection changes an existing
 * entity collection in place to match the DTO list by uid, and the deprecated instance methods
 * forward to these static ones through raw casts.
 */
package ir.galnemex.commons.api.dto;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonValue;

import ir.galnemex.commons.api.entity_modifier.BadDtoEntityModificationException;
import ir.galnemex.commons.api.search.EntityByDtoFinder;
import ir.galnemex.commons.api.search.EntityByDtoFinder_ByUid;
import ir.galnemex.commons.api.search.InvalidDtoException;
import ir.galnemex.commons.api.search.field.FieldInfoContext;
import ir.galnemex.commons.model.BasicEntityMgr;
import ir.galnemex.commons.model.UIDProvider;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.ws.rs.BadRequestException;

import org.apache.commons.collections4.Factory;
import org.apache.commons.lang.StringUtils;

/**
 * E is the entity type and D the DTO type; no field holds an entity, so E appears only in method
 * signatures.
 */
public class PlainCollectionDTO<E, D> {

	private Collection<D> items;

	/**
	 * @return a list of objects or something...
	 */
	@JsonValue
	public Collection<D> getItems() {
		// Because this getter carries @JsonValue, Jackson writes the whole object as just this
		// collection, with no wrapping property.
		return items;
	}

	public void setItems(Collection<D> items) {
		this.items = items;
	}

	/**
	 * This single-argument creator lets Jackson build the object back from that bare array.
	 */
	@JsonCreator
	public PlainCollectionDTO(Collection<D> dtoItems) {
		setItems(dtoItems);
	}

	public PlainCollectionDTO() {
		// Starting from an empty ArrayList gives a default-constructed object non-null items that
		// can be iterated or appended to.
		this(new ArrayList<D>());
	}//C

	@Deprecated
	public Collection<E> get(BasicEntityMgr<E> mgr) {
		try {
			// The raw casts drop the generic bounds so the mgr overload of getEntities can be
			// called; its checked InvalidDtoException is rethrown unchecked inside an
			// IllegalArgumentException.
			return getEntities((PlainCollectionDTO) this, (BasicEntityMgr) mgr);
		} catch (InvalidDtoException e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Deprecated
	public void loadFrom(Collection<E> list, Class<D> dtoClass) {
		// The raw casts let this reach the Class-based load without the LoaderDTO bound on D.
		load((PlainCollectionDTO) this, list, (Class) dtoClass);
	}

	/**
	 * Rewrites entityCollection in place so it holds, in DTO order, one entity per DTO. A DTO
	 * whose uid equals an entity's extuid keeps that entity, and a DTO with a blank uid becomes a
	 * new entity from mgr.createNew, filled by its saveTo. For example, entities with extuids a, b
	 * and c and DTOs with uids c, blank and a give entityCollection [c, new, a] and deletedItems
	 * [b].
	 */
	public static <
			T extends UIDProvider,
			D extends UidProviderDTO
	>
	void updateCollection(
			PlainCollectionDTO<T, D> plainCollectionDTO,
			Collection<T> entityCollection,
			Collection<T> deletedItems,
			BasicEntityMgr<T> mgr,
			boolean allowInsertion
	) throws BadDtoEntityModificationException {
		Collection<T> finalEntities = new ArrayList<>();
		// Indexes the entities by extuid for lookup; if two share an extuid, the later one wins.
		Map<String, T> hashMap = new HashMap<>();
		for (T item : entityCollection) {
			hashMap.put(item.getExtuid(), item);
		}
		for (D itemDTO : plainCollectionDTO.items) {
			// A blank uid marks an item to insert, and such a DTO must also implement SaverDTO
			// because it is cast to one before saveTo.
			if (StringUtils.isBlank(itemDTO.getUid())) {
				if (allowInsertion) {
					T newItem = mgr.createNew();
					((SaverDTO<T>) itemDTO).saveTo(newItem);
					// The new entity goes into finalEntities as well, which keeps it out of
					// deletedItems; if a later item throws, it stays in entityCollection.
					entityCollection.add(newItem);
					finalEntities.add(newItem);
				}//if
				else {
					throw new BadRequestException();
				}//else
			}//if
			else if (hashMap.containsKey(itemDTO.getUid())) {
				T item = hashMap.get(itemDTO.getUid());
				finalEntities.add(item);
			}//elseif
			else {
				// A non-blank uid that matches no entity in the given collection is rejected as a
				// bad request and is not looked up through mgr.
				throw new BadRequestException();
			}//else
		}//for
		// deletedItems becomes the entities that no DTO referenced, compared with equals; a null
		// deletedItems skips this step.
		if (deletedItems != null) {
			deletedItems.clear();
			deletedItems.addAll(entityCollection);
			deletedItems.removeAll(finalEntities);
		}//if
		// Replacing the contents last keeps the caller's collection instance while its order
		// follows the DTO list; a uid repeated in the list adds the same entity twice.
		entityCollection.clear();
		entityCollection.addAll(finalEntities);
	}

	@Deprecated
	public <T extends UIDProvider> void updateCollection(
			Collection<T> entityCollection,
			Collection<T> deletedItems,
			BasicEntityMgr<T> mgr,
			boolean allowInsertion
	) throws BadDtoEntityModificationException {
		// Forwards to the static version with a raw cast, so the items of this object serve as the
		// DTO list.
		updateCollection((PlainCollectionDTO) this, entityCollection, deletedItems, mgr, allowInsertion);
	}

	public static <E, D extends LoaderDTO<E>> void load(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			Collection<E> objects,
			Factory<D> dtoFactory
	) {
		// A null wrapper is rejected because there is nothing to set the items on; each load
		// overload repeats this check.
		if (plainCollectionDTO == null)
			throw new IllegalArgumentException("The given PlainCollectionDTO is null.");
		plainCollectionDTO.setItems(DtoUtil.convertCollection(objects, dtoFactory));
	}

	public static <E, D extends LoaderDTO<E>> void load(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			Collection<E> objects,
			FieldInfoContext<D> fieldInfoContext
	) {
		if (plainCollectionDTO == null)
			throw new IllegalArgumentException("The given PlainCollectionDTO is null.");
		plainCollectionDTO.setItems(DtoUtil.convertCollection(objects, fieldInfoContext));
	}

	public static <E, D extends LoaderDTO<E>> void load(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			Collection<E> objects,
			Class<D> dtoClass
	) {
		if (plainCollectionDTO == null)
			throw new IllegalArgumentException("The given PlainCollectionDTO is null.");
		plainCollectionDTO.setItems(DtoUtil.convertCollection(objects, dtoClass));
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad(Collection<E> objects, Factory<D> dtoFactory) {
		PlainCollectionDTO<E, D> result = new PlainCollectionDTO<>();
		load(result, objects, dtoFactory);
		return result;
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad(Collection<E> objects, FieldInfoContext<D> fieldInfoContext) {
		PlainCollectionDTO<E, D> result = new PlainCollectionDTO<>();
		load(result, objects, fieldInfoContext);
		return result;
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad(Collection<E> objects, Class<D> dtoClass) {
		PlainCollectionDTO<E, D> result = new PlainCollectionDTO<>();
		load(result, objects, dtoClass);
		return result;
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad_Nullable(Collection<E> objects, Factory<D> dtoFactory) {
		// Unlike createAndLoad, a null entity collection yields a null wrapper here.
		if (objects == null) {
			return null;
		}//if
		return createAndLoad(objects, dtoFactory);
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad_Nullable(Collection<E> objects, FieldInfoContext<D> fieldInfoContext) {
		if (objects == null) {
			return null;
		}//if
		return createAndLoad(objects, fieldInfoContext);
	}

	public static <E, D extends LoaderDTO<E>> PlainCollectionDTO<E, D>
	createAndLoad_Nullable(Collection<E> objects, Class<D> dtoClass) {
		if (objects == null) {
			return null;
		}//if
		return createAndLoad(objects, dtoClass);
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			EntityByDtoFinder<E, D> entityByDtoFinder
	) throws InvalidDtoException {
		// The getEntities variants differ only on a null wrapper: this one returns an empty list,
		// getEntities_Nullable returns null and getEntities_NotNull throws InvalidDtoException.
		if (plainCollectionDTO == null)
			return new ArrayList<>();
		return DtoUtil.getEntities(plainCollectionDTO.getItems(), entityByDtoFinder);
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities_Nullable(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			EntityByDtoFinder<E, D> entityByDtoFinder
	) throws InvalidDtoException {
		if (plainCollectionDTO == null)
			return null;
		return DtoUtil.getEntities(plainCollectionDTO.getItems(), entityByDtoFinder);
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities_NotNull(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			EntityByDtoFinder<E, D> entityByDtoFinder
	) throws InvalidDtoException {
		if (plainCollectionDTO == null)
			throw new InvalidDtoException("Given PlainCollectionDTO is null.");
		return DtoUtil.getEntities(plainCollectionDTO.getItems(), entityByDtoFinder);
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			BasicEntityMgr<E> mgr
	) throws InvalidDtoException {
		// Each BasicEntityMgr overload wraps the manager in an EntityByDtoFinder_ByUid and
		// delegates to the finder overload with the same null handling.
		return getEntities(plainCollectionDTO, new EntityByDtoFinder_ByUid<E, D>(mgr));
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities_Nullable(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			BasicEntityMgr<E> mgr
	) throws InvalidDtoException {
		return getEntities_Nullable(plainCollectionDTO, new EntityByDtoFinder_ByUid<E, D>(mgr));
	}

	public static <
			E extends UIDProvider,
			D extends UidProviderDTO
	> Collection<E> getEntities_NotNull(
			PlainCollectionDTO<E, D> plainCollectionDTO,
			BasicEntityMgr<E> mgr
	) throws InvalidDtoException {
		return getEntities_NotNull(plainCollectionDTO, new EntityByDtoFinder_ByUid<E, D>(mgr));
	}

}//c
