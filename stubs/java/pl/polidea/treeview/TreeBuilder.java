// Stand-in for the tree view library's pl.polidea.treeview, not the real library: only the
// members this app calls, keeping the tree in memory.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a tree in a {@link TreeStateManager}.
 */
public class TreeBuilder<T> {

    private final TreeStateManager<T> manager;
    // the last node added at each level by sequentiallyAddNextNode
    private final List<T> lastAtLevel = new ArrayList<T>();

    public TreeBuilder(TreeStateManager<T> manager) {
        this.manager = manager;
    }

    /**
     * Adds a node at the given level, under the last node added one level up.
     */
    public void sequentiallyAddNextNode(T id, int level) {
        manager.addChild(level == 0 ? null : lastAtLevel.get(level - 1), id);
        while (lastAtLevel.size() > level) {
            lastAtLevel.remove(lastAtLevel.size() - 1);
        }
        lastAtLevel.add(id);
    }

    /**
     * Adds child as the last child of parent.
     */
    public void addRelation(T parent, T child) {
        manager.addChild(parent, child);
    }
}
