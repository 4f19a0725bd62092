// Stand-in for the platform class of the same name (the real platform is not available).
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The bills of a push, by entity. */
public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> byEntity = new LinkedHashMap<>();

    public void add(String entityKey, ExtendedDataEntity dataEntity) {
        byEntity.computeIfAbsent(entityKey, k -> new ArrayList<>()).add(dataEntity);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return byEntity.getOrDefault(entityKey, new ArrayList<>()).toArray(new ExtendedDataEntity[0]);
    }
}
