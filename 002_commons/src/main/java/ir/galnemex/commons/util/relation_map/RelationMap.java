/*
 * Presents two collections as a Map from each element to a Boolean: the first collection is the
 * key set, and a key maps to true exactly when it is in the second. Writes go through put, which
 * adds to or removes from the second collection, the very one passed in, since both are held by
 * reference. Entry objects read and write through the outer map, and a lazily built list of them
 * is dropped whenever either collection is replaced. clear, containsValue, remove and values throw
 * UnsupportedOperationException.
 */
package ir.galnemex.commons.util.relation_map;

import ir.galnemex.commons.util.synchronized_lazy.AbstractNotNullSynchronizedLazy;
import ir.galnemex.commons.util.synchronized_lazy.SynchronizedLazy;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

public class RelationMap<E> implements java.util.Map<E, Boolean>, Serializable {
    private static final long serialVersionUID = 1L;
    private static final transient Logger logger = Logger
	    .getLogger(RelationMap.class);
    private Collection<E> allPartners;
    private Collection<E> havingPartners;

    private Collection<E> getAllPartners() {
	return allPartners;
    }

    private Collection<E> getHavingPartners() {
	return havingPartners;
    }

    /**
     * Returns false, not null, for any key not in havingPartners, including keys outside
     * allPartners.
     */
    public Boolean get(Object key) {
	return getHavingPartners().contains(key);
    }

    public Boolean put(E key, Boolean value) {
	if (value == null) {
	    throw new IllegalArgumentException("given value is null.");
	}
	if (!containsKey(key)) {
	    logger.error("Putting an invalid key (not in allPartners)!!!");
	    // Keys outside allPartners are logged and ignored, leaving the map unchanged.
	    return false;
	}
	Boolean oldValue = get(key);
	if (value.equals(oldValue)) {
	} else {
	    if (value) {
		getHavingPartners().add(key);
	    } else {
		getHavingPartners().remove(key);
	    }
	}
	return oldValue;
    }

    /**
     * Holds only the key; its value is read from and written to the outer map on each call, so it
     * reflects current membership.
     */
    public class Entry implements Map.Entry<E, Boolean> {
	private E key;

	private void setKey(E key) {
	    this.key = key;
	}

	public E getKey() {
	    return key;
	}

	public Entry(E key) {
	    setKey(key);
	}

	@Override
	public Boolean getValue() {
	    return RelationMap.this.get(getKey());
	}

	@Override
	public Boolean setValue(Boolean value) {
	    return RelationMap.this.put(getKey(), value);
	}
    }

    public class EntryList extends ArrayList<RelationMap<E>.Entry> implements Set<RelationMap<E>.Entry> {
	private static final long serialVersionUID = 1L;
    }

    /**
     * Built on first use with one Entry per partner, and rebuilt after either setter invalidates
     * it.
     */
    private transient final SynchronizedLazy<EntryList> syn_EntryList = new AbstractNotNullSynchronizedLazy<EntryList>() {
	public EntryList create() {
	    EntryList el = new EntryList();
	    for (E e : getAllPartners()) {
		el.add(new Entry(e));
	    }
	    return el;
	}

    };

    public EntryList getEntryList() {
	return syn_EntryList.get();
    }

    private void setAllPartners(Collection<E> allPartners) {
	this.allPartners = allPartners;
	syn_EntryList.invalidate();
    }

    public void setHavingPartners(Collection<E> havingPartners) {
	this.havingPartners = havingPartners;
	syn_EntryList.invalidate();
    }

    /**
     * @param allPartners
     *            all partners; treated as the key set of this map.
     * @param havingPartners
     *            partners whose value is true.
     */
    public RelationMap(Collection<E> allPartners,
	    Collection<E> havingPartners) {
	setAllPartners(allPartners);
	setHavingPartners(havingPartners);
    }

    /**
     * The entry-list holder is transient and final, so it is null after deserialization;
     * rebuilding through the constructor restores it.
     */
    private Object readResolve() {
	return new RelationMap<E>(allPartners, havingPartners);
    }

    public void clear() {
	throw new UnsupportedOperationException("not supported: clear");
    }

    public boolean containsKey(Object key) {
	return getAllPartners().contains(key);
    }

    public boolean containsValue(Object value) {
	throw new UnsupportedOperationException("not supported: containsValue");
    }

    @Override
    public Set<Map.Entry<E, Boolean>> entrySet() {
	// Copies into a HashSet; Entry keeps Object's equality, so each Entry instance counts as
	// distinct.
	return new HashSet<Map.Entry<E, Boolean>>(getEntryList());
    }

    public int size() {
	return getAllPartners().size();
    }

    public boolean isEmpty() {
	return getAllPartners().isEmpty();
    }

    public Set<E> keySet() {
	return new HashSet<E>(getAllPartners());
    }

    public void putAll(Map<? extends E, ? extends Boolean> m) {
	for (Map.Entry<? extends E, ? extends Boolean> entry : m.entrySet()) {
	    // Each pair goes through put, so keys outside allPartners are logged and skipped.
	    put(entry.getKey(), entry.getValue());
	}
    }

    public Boolean remove(Object key) {
	throw new UnsupportedOperationException("not supported: remove");
    }

    public Collection<Boolean> values() {
	throw new UnsupportedOperationException("not supported: values");
    }

}
