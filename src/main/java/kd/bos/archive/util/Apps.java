package kd.bos.archive.util;

import kd.bos.instance.Instance;
import kd.bos.util.AppUtils;

/**
 * Decides whether an app id belongs to this node. In app-split mode it must appear among the
 * instance's app ids, and in deploy-alone mode among the deployed ids; otherwise every app counts
 * as deployed.
 */
public class Apps
{
  public static boolean isCurrentNodeDeployApp(String runningAppId)
  {
    if (Instance.isAppSplit()) {
      String[] appids = Instance.getAppIds();
      if (appids == null) {
        return false;
      }
      for (String appid : appids) {
        if (appid.equalsIgnoreCase(runningAppId)) {
          return true;
        }
      }
      return false;
    }

    String[] deployAppIds = Instance.getAppIds();
    boolean isCurrentDeployAlone = AppUtils.isDeployAloneApps(deployAppIds);
    if (isCurrentDeployAlone) {
      for (String deployAppId : deployAppIds) {
        // This is an exact match, unlike the case-insensitive split check: "Bos" against "bos"
        // gives false.
        if (runningAppId.equals(deployAppId)) {
          return true;
        }
      }
      return false;
    }

    return true;
  }
}
