// Stand-in for the tree view library's pl.polidea.treeview, not the real library: only the
// members this app calls, keeping the tree in memory.
package pl.polidea.treeview;

/**
 * Keeps a tree of nodes of type T.
 */
public interface TreeStateManager<T> {

    /**
     * Adds child as the last child of parent, or as a top-level node when parent is null.
     */
    void addChild(T parent, T child);
}
