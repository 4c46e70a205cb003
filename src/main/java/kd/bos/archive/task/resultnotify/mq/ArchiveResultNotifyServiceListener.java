/*
 * Static registry of the services to notify. Each entry names an app id, a factory and a service
 * name, which the consumer uses to find the service and invoke its onReceiveResultNotify.
 */
package kd.bos.archive.task.resultnotify.mq;

import java.util.LinkedList;
import java.util.List;

/**
 * 业务端（各种）接收同步中心发送的消息
 */
public class ArchiveResultNotifyServiceListener {

    /**
     * Shared by all callers. Entries are appended in registration order, duplicates are kept, and
     * getClList returns this same list rather than a copy.
     */
    private static List<ArchiveResultNotifyListener> clList = new LinkedList<>();

    public static void registerArchiveResultNotifyListener( ArchiveResultNotifyListener resultNotifyListener ) {
        clList.add(resultNotifyListener);
    }

    public static List<ArchiveResultNotifyListener> getClList() {
        return clList;
    }


    /**
     * Plain holder; its setters change an entry in place while it stays registered.
     */
    public static class ArchiveResultNotifyListener {
        private String appid;
        private String factory;
        private String serviceName;

        public ArchiveResultNotifyListener(String appid, String factory, String serviceName) {
            this.appid = appid;
            this.factory = factory;
            this.serviceName = serviceName;
        }

        public String getAppid() {
            return appid;
        }

        public void setAppid(String appid) {
            this.appid = appid;
        }

        public String getFactory() {
            return factory;
        }

        public void setFactory(String factory) {
            this.factory = factory;
        }

        public String getServiceName() {
            return serviceName;
        }

        public void setServiceName(String serviceName) {
            this.serviceName = serviceName;
        }
    }
}
