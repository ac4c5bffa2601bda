package app.client;

import arc.utils.LRUCache;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruMap extends LinkedHashMap{

    private int maxSize;
	 LRUCache cache;

    public LruMap(int maxSize){
        // Access order, so the eldest entry is the least recently used one.
        super(16, 0.75f, true);
        this.maxSize = maxSize;
    }

    @Override
    protected boolean removeEldestEntry(Map.Entry eldest){

        // When an insert pushes the size above maxSize, listeners of cache are told about the
        // eldest entry, and then that entry is removed.
        if(size() > maxSize)
        {
        	LRUCache.notifyCacheListeners(cache,eldest.getKey(),eldest.getValue());
        	 return true;
        }
        return false;
    }
}
