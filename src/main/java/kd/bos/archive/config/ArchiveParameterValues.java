/*
 * Mutable holder of one account's archive parameters as a string-keyed map. Its 'enable' entry is
 * exposed as a boolean and mirrored into AccountEnable's set on flush.
 */
package kd.bos.archive.config;

import java.util.HashMap;
import java.util.Map;

public class ArchiveParameterValues {

    private final Map<String, Object> valueMap = new HashMap<>();

    public boolean isEnable() {
        // An absent key yields false; a present value is cast to Boolean.
        return valueMap.get("enable")==null?false:(Boolean)valueMap.get("enable");
    }

    public void setEnable(boolean b) {
        valueMap.put("enable", b);
    }

    public void putAll(Map<String, Object> valueMap) {
        this.valueMap.putAll(valueMap);
    }

    public Map<String, Object> getAll() {
        // Returns a copy, so callers cannot change the stored parameters through it.
        return new HashMap<>(valueMap);
    }

    public boolean isEmpty() {
        return valueMap.isEmpty();
    }

    /**
     * Keeps the enabled-account set in step with this entry's current flag.
     */
    public void flushToMovingService(String accountId) {
        if (isEnable()) {
            AccountEnable.getEnableAccountIds().add(accountId);
        } else {
            AccountEnable.getEnableAccountIds().remove(accountId);
        }
    }

}
