/*
 * Stand-in for the outside platform: one telemetry record, a business scene and its data.
 */
package kd.bos.operationcollect;

import java.util.Map;

public class CollectInfo {
    private String businessScene;
    private Map<String, String> data;

    public void setBusinessScene(String businessScene) {
        this.businessScene = businessScene;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return businessScene + " " + data;
    }
}
