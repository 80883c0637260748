/*
 * Holds one child topic row (id, deleted flag, parent, position) for the V24 renumbering
 * migration. Nodes sort with non-deleted ones before deleted ones, and by current index within
 * each group.
 */
package ir.galnemex.commons.cm.core.db.flyway.migrations;

class Node implements Comparable<Node> {

    @Override
    public int compareTo(Node o) {
        // The deleted flag decides first: a live node at index 5 sorts before a deleted node at
        // index 0. Equal flags fall back to index difference.
        if (!this.isDeleted && o.isDeleted)
            return -1;
        else if (this.isDeleted && !o.isDeleted)
            return 1;
        else
            return this.getIndex() - o.getIndex();
    }

    public Node(int id, boolean isDeleted, int parent, int index) {
        this.id = id;
        this.isDeleted = isDeleted;
        this.parent = parent;
        this.index = index;
    }

    private int id;
    private boolean isDeleted;
    private int parent;
    private int index;

    public int getId() {
        return id;
    }

    public boolean isIsDeleted() {
        return isDeleted;
    }

    public int getParent() {
        return parent;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

}
