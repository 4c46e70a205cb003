/*
 * Finds the Destination dialect for a connection type through the extension factory, keyed by the
 * type's code. It caches one instance per code for the life of the process. Callers go through
 * getDestination, and the private helper makes the actual extension call.
 */
package kd.bos.archive.sync.spi.destination;

import java.util.concurrent.ConcurrentHashMap;

import kd.bos.archive.sync.spi.connection.ConnectionType;
import kd.bos.bundle.BosRes;
import kd.bos.extension.ExtensionFactory;
import kd.bos.util.ExceptionUtils;

public class DestinationFactory {

    private static ConcurrentHashMap<String, Destination> poolMap =  new ConcurrentHashMap<String, Destination>();
    private static ExtensionFactory<Destination> factory = ExtensionFactory.getExtensionFacotry(Destination.class);

    /**
     * 获取 Destination 对象
     * @param connectionType 目标端
     */
    public static Destination getDestination(ConnectionType connectionType){
        String key = connectionType.getConnectionTypeCode();
        // computeIfAbsent runs the lookup once per code. If the lookup throws, nothing is stored,
        // and the next call tries again. connectionType must be non-null.
        return poolMap.computeIfAbsent(key,x->{
            return getDestinationExtension(connectionType.getConnectionTypeCode());
        });
    }
    private static Destination getDestinationExtension(String  connectionTypeCode){
        Destination destination = null;
        try {
            destination = factory.getExtension(connectionTypeCode, false);
        } catch (Exception e) {
            ExceptionUtils.parseException(e);
        }
        // Destination is still null here when the lookup found nothing, or when it threw and the
        // handler returned. The call then fails with a localized error naming the unsupported
        // code.
        if(destination == null){
            throw new RuntimeException(BosRes.get("bos-archive", "DestinationFactory_0",
                    "[ %s ] types of target address synchronization are not supported.", connectionTypeCode));
        }
        return destination;
    }
}
