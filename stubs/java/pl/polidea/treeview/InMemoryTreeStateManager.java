// Stand-in for the tree view library's pl.polidea.treeview, not the real library: only the
// members this app calls, keeping the tree in memory.
package pl.polidea.treeview;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A tree held in maps; nodes are keys, so they are told apart by their equals().
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {

    private final List<T> topNodes = new ArrayList<T>();
    private final Map<T, List<T>> children = new HashMap<T, List<T>>();

    @Override
    public void addChild(T parent, T child) {
        children.put(child, new ArrayList<T>());
        if (parent == null) {
            topNodes.add(child);
        } else {
            children.get(parent).add(child);
        }
    }
}
