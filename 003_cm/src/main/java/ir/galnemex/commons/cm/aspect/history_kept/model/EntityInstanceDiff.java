/*
 * Records one change to an entity's JSON data as three ObjectNodes keyed by property name: added
 * new values, deleted old values, and changed old/new pairs stored as serialized
 * EntityPropertyChangedFieldValues. Metadata, creator, timestamp and revision numbers travel with
 * it through the @JsonProperty getters. Every constructor draws a new uid from the UidGenerator
 * bean, so the application context must be initialized first. applyOnJson_forward replays the diff
 * on a JSON object and applyOnJson_backward undoes it; each checks that the JSON matches the
 * recorded state and throws RuntimeException when it does not.
 */
package ir.galnemex.commons.cm.aspect.history_kept.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import ir.galnemex.commons.model.uid.UidGenerator;
import ir.galnemex.commons.spring.context.ApplicationContextProvider;
import ir.galnemex.commons.util.jackson.JacksonUtils;

import java.util.Date;
import java.util.Iterator;

import org.apache.commons.collections4.iterators.IteratorIterable;

public class EntityInstanceDiff {

	public static final String DATA_PROPERTY__UID = "_uid";
	public static final String DATA_PROPERTY__DATE = "date";

	private String uid;
	private long date;
	private String creator;
	private ObjectNode addedFields;
	private ObjectNode deletedFields;
	private ObjectNode changedFields;
	private ObjectNode metadata;
	private int snapshotRevision;
	private int revision;
	
	@JsonProperty
	public String getUid() {
		return uid;
	}
	public void setUid(String uid) {
		this.uid = uid;
	}
	@JsonProperty
	public long getDate() {
		return date;
	}
	public void setDate(long date) {
		this.date = date;
	}
	@JsonProperty
	public String getCreator() {
		return creator;
	}
	public void setCreator(String creator) {
		this.creator = creator;
	}
	@JsonProperty
	public ObjectNode getAddedFields() {
		return addedFields;
	}
	public void setAddedFields(ObjectNode addedFields) {
		this.addedFields = addedFields;
	}
	@JsonProperty
	public ObjectNode getDeletedFields() {
		return deletedFields;
	}
	public void setDeletedFields(ObjectNode deletedFields) {
		this.deletedFields = deletedFields;
	}
	@JsonProperty
	public ObjectNode getChangedFields() {
		return changedFields;
	}
	public void setChangedFields(ObjectNode changedFields) {
		this.changedFields = changedFields;
	}
	@JsonProperty
	public ObjectNode getMetadata() {
		return metadata;
	}
	public void setMetadata(ObjectNode metadata) {
		this.metadata = metadata;
	}
	@JsonProperty
	public int getSnapshotRevision() {
		return snapshotRevision;
	}
	public void setSnapshotRevision(int snapshotRevision) {
		this.snapshotRevision = snapshotRevision;
	}
	@JsonProperty
	public int getRevision() {
		return revision;
	}
	public void setRevision(int revision) {
		this.revision = revision;
	}
	/**
	 * The given metadata replaces the empty node that the three-argument constructor sets.
	 */
	public EntityInstanceDiff(ObjectNode addedFields, ObjectNode deletedFields, ObjectNode changedFields, ObjectNode metadata) {
		this(addedFields, deletedFields, changedFields);
		this.metadata = metadata;
	}
	/**
	 * The given nodes are stored as passed, and the date is the current time in epoch
	 * milliseconds.
	 */
	public EntityInstanceDiff(ObjectNode addedFields, ObjectNode deletedFields, ObjectNode changedFields) {
		resetUid();
		this.date = new Date().getTime();
		this.addedFields = addedFields;
		this.deletedFields = deletedFields;
		this.changedFields = changedFields;
		this.metadata = JacksonUtils.createEmptyObjectNode();
	}
	/**
	 * Starts with empty nodes, so the add methods can be called straight away without null checks.
	 */
	public EntityInstanceDiff() {
		resetUid();
		this.addedFields = JacksonUtils.createEmptyObjectNode();
		this.deletedFields = JacksonUtils.createEmptyObjectNode();
		this.changedFields = JacksonUtils.createEmptyObjectNode();
		this.metadata = JacksonUtils.createEmptyObjectNode();
		this.date = new Date().getTime();
	}
	private void resetUid() {
		UidGenerator uidGenerator = ApplicationContextProvider.getInitializedApplicationContext().getBean(UidGenerator.class);
		this.uid = uidGenerator.generateUid();
	}
	
	public void addAddedField(String propertyName, JsonNode newValue) {
		this.addedFields.set(propertyName, newValue);
	}

	public void addDeletedField(String propertyName, JsonNode oldValue) {
		this.deletedFields.set(propertyName, oldValue);
	}

	/**
	 * Each changed entry is stored as a JSON object holding oldValue and newValue, which the apply
	 * methods turn back into EntityPropertyChangedFieldValues.
	 */
	public void addChangedField(String propertyName, JsonNode oldValue, JsonNode newValue) {
		EntityPropertyChangedFieldValues entityPropertyChangedFieldValues = new EntityPropertyChangedFieldValues(oldValue, newValue);
		this.changedFields.set(propertyName, JacksonUtils.serializeObjectAsJsonNode(entityPropertyChangedFieldValues));
	}

	/**
	 * Only the three field maps count toward emptiness, so a diff that holds only metadata is
	 * still empty.
	 */
	@JsonIgnore
	public boolean isEmpty() {
		if ((addedFields.size() == 0) && (changedFields.size() == 0) && (deletedFields.size() == 0))
			return true;
		else
			return false;
	}

	/**
	 * Works on a deep copy, so the caller's object is not modified. Added fields must exist and
	 * are removed, deleted fields are restored without a check, and changed fields must currently
	 * hold the recorded new value. For example, a change on a from 1 to 2 turns {a:2} into {a:1}.
	 */
	public ObjectNode applyOnJson_backward(ObjectNode json) {
		ObjectNode result = json.deepCopy();
		for (String field : new IteratorIterable<String>(addedFields.fieldNames())) {
			if (!json.has(field)) {
				throw new RuntimeException("json has not field: " + field);
			}
			result.remove(field);
		}

		for (String field : new IteratorIterable<String>(deletedFields.fieldNames())) {
			result.set(field, deletedFields.get(field));
		}

		for (String field : new IteratorIterable<String>(changedFields.fieldNames())) {
			if (!json.has(field)) {
				throw new RuntimeException("json has not field: " + field);
			}
			EntityPropertyChangedFieldValues change = null;
			try {
				change = JacksonUtils.deserilizeObject(changedFields.get(field), EntityPropertyChangedFieldValues.class);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("cannot deserialize entityPropertyChangedFieldValues: " + field, e);
			}
			// The check is made against the recorded new value because the JSON is expected to be
			// in its after-change state.
			if (!json.get(field).equals(change.getNewValue())) {
				throw new RuntimeException("old value mismatch in field: " + field + "( change old value is: " + change.getOldValue() + ", current json value is: " + json.get(field));
			}
			result.set(field, change.getOldValue());
		}

		return result;
	}

	/**
	 * Mutates and returns the same object it receives. Added fields must be absent, deleted fields
	 * must be present, and changed fields must equal the recorded old value. For example, {a:1}
	 * with a changed from 1 to 2 and b:3 added becomes {a:2, b:3}.
	 */
	public ObjectNode applyOnJson_forward(ObjectNode json) {
		ObjectNode result = json;
		for (String field : new IteratorIterable<String>(addedFields.fieldNames())) {
			if (json.has(field)) {
				throw new RuntimeException("json has field: " + field);
			}
			result.set(field, addedFields.get(field));
		}

		for (String field : new IteratorIterable<String>(deletedFields.fieldNames())) {
			if (!json.has(field)) {
				throw new RuntimeException("json has not field: " + field);
			}
			result.remove(field);
		}

		for (String field : new IteratorIterable<String>(changedFields.fieldNames())) {
			if (!json.has(field)) {
				throw new RuntimeException("json has not field: " + field);
			}
			EntityPropertyChangedFieldValues change = null;
			try {
				change = JacksonUtils.deserilizeObject(changedFields.get(field), EntityPropertyChangedFieldValues.class);
			} catch (JsonProcessingException e) {
				throw new RuntimeException("cannot deserialize entityPropertyChangedFieldValues: " + field, e);
			}
			if (!json.get(field).equals(change.getOldValue())) {
				throw new RuntimeException("old value mismatch in field: " + field + "( change old value is: " + change.getOldValue() + ", current json value is: " + json.get(field));
			}
			result.set(field, change.getNewValue());
		}

		return result;
	}

	
	/**
	 * A null diff is ignored, and uid, date, creator and metadata are not merged; only the three
	 * field maps are passed to JacksonUtils.merge.
	 */
	public void mergeDiff(EntityInstanceDiff diff) {
		if(diff==null)	return;
		JacksonUtils.merge(diff.getAddedFields(), addedFields);
		JacksonUtils.merge(diff.getDeletedFields(), deletedFields);
		JacksonUtils.merge(diff.getChangedFields(), changedFields);
	}
	
	@Override
	public String toString() {
		return "EntityInstanceDiff [uid=" + uid + ", date=" + date + ", creator=" + creator + ", addedFields=" + addedFields + ", deletedFields=" + deletedFields + ", changedFields=" + changedFields
				+ ", metadata=" + metadata + "]";
	}

}
