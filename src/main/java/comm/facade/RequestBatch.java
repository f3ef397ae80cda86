/*
 * Collects request items in insertion order; add returns the batch so calls chain, and each item
 * starts at priority 3.
 */
package comm.facade;

import java.util.ArrayList;
import java.util.List;

public class RequestBatch {

    private final List<Item> items;

    public RequestBatch() {
        items = new ArrayList<>();
    }

    /**
     * @return Get all the request items.
     */
    public List<Item> getItems() {
        // Returns the backing list itself, so changes made by the caller alter the batch.
        return items;
    }

    public RequestBatch add(Item item) {
        items.add(item);
        return this;
    }

    public static class Item {

        public String name;
        public String type;
        public String host;
        public String path;
        public int priority;

        public Item(String name, String type, String host, String path) {
            this.priority = 3;
            this.name = name;
            this.type = type;
            this.host = host;
            this.path = path;
        }

        /**
         * Returns the item so a priority can be set inline inside a chained add call.
         */
        public Item setPriority(int priority) {
            this.priority = priority;
            return this;
        }
    }
}
