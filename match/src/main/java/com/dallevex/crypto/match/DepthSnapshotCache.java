/*
 * Spring component keeping the latest DepthSnapshot per symbol in a concurrent map keyed by symbol
 * name, so updates and reads can come from different threads.
 */
package com.dallevex.crypto.match;

import com.dallevex.crypto.symbol.Symbol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * DepthSnapshot的Bean
 * 
 */
@Component
public class DepthSnapshotCache {

    final Logger logger = LoggerFactory.getLogger(getClass());

    final Map<String, DepthSnapshot> snapshotMap = new ConcurrentHashMap<>(32);

    /**
     * 更新某一个Symbol的Depth数据
     * 
     * @param symbol
     * @param snapshot
     */
    public void updateSnapshot(Symbol symbol, DepthSnapshot snapshot) {
        // Replaces any earlier snapshot; two Symbol objects with the same name share one entry.
        snapshotMap.put(symbol.getName(), snapshot);
    }

    /**
     * 返回某一个Symbol的Depth数据
     * 
     * @param symbol
     * @return DepthSnapshot
     */
    public DepthSnapshot getDepthSnapshot(Symbol symbol) {
        // Gives null when nothing has been stored for this name yet.
        return snapshotMap.get(symbol.getName());
    }
}
