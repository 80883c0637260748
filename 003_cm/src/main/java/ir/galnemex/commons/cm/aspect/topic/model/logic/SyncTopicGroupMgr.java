/*
 * Holds no state or behaviour; it only has a no-argument constructor.
 */
package ir.galnemex.commons.cm.aspect.topic.model.logic;

public class SyncTopicGroupMgr {

    public SyncTopicGroupMgr() {
    }
}
