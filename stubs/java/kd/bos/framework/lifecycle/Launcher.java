/*
 * Stand-in for the outside platform: the host's start of this plug-in. It loads the settings into the system
 * properties, sets the first account's request context, turns archiving on, starts the archive lifecycle
 * service and stops it when the JVM shuts down; the engine then runs by itself.
 */
package kd.bos.framework.lifecycle;

import kd.bos.archive.schedule.ScheduleServiceStarter;
import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.util.PlatformSettings;

public final class Launcher {
    private Launcher() {
    }

    public static void main(String[] args) throws InterruptedException {
        Service service = start();
        Runtime.getRuntime().addShutdownHook(new Thread(service::stop, "archive-host-shutdown"));
        Thread.currentThread().join();
    }

    public static Service start() {
        PlatformSettings.exportToSystemProperties();
        System.setProperty("archive.enable", "true");
        Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
        RequestContext rc = RequestContext.create(true);
        rc.setTenantId(account.getTenantId());
        rc.setAccountId(account.getAccountId());
        Service service = new ScheduleServiceStarter();
        service.start();
        return service;
    }
}
