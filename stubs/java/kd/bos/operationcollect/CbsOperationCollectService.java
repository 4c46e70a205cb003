/*
 * Stand-in for the outside platform: a service that reports how a feature is used (operation telemetry).
 */
package kd.bos.operationcollect;

import java.util.List;

public interface CbsOperationCollectService {
    List<CollectInfo> collect();
}
