/*
 * Lifecycle service that, once archive service config is enabled, wires up archive listeners and
 * starts the archive services, and shuts them down again on stop. Start registers an
 * account-enable listener that feeds ArchiveParameters, then starts AccountArchiveConfigService
 * with a callback. That callback registers the result and change-task listeners and starts
 * ArchiveService only on a node that deploys the configured running app. The started flag switches
 * through compareAndSet, so repeated start or stop calls act once. If config is disabled, start
 * returns without setting the flag, and a later stop then does nothing.
 */
package kd.bos.archive.schedule;

import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.archive.changetask.ArchiveChangeTaskNotifier;
import kd.bos.archive.config.AccountArchiveConfigService;
import kd.bos.archive.config.AccountArchiveEnableChangedNotifier;
import kd.bos.archive.config.ArchiveParameters;
import kd.bos.archive.schedule.cron.CronService;
import kd.bos.archive.schedule.task.ScheduleService;
import kd.bos.archive.service.ArchiveService;
import kd.bos.archive.service.config.ArchiveServiceConfig;
import kd.bos.archive.task.resultnotify.DBArchiveResultNotifier;
import kd.bos.archive.util.Apps;
import kd.bos.framework.lifecycle.Service;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class ScheduleServiceStarter implements Service {

  private static final String SIMPLE_NAME = ScheduleServiceStarter.class.getSimpleName();

  private static final Log log = LogFactory.getLog(ScheduleServiceStarter.class);

  private AtomicBoolean started = new AtomicBoolean();

  @Override
  public String getName() {
    return SIMPLE_NAME;
  }

  @Override
  public boolean isStarted() {
    return started.get();
  }

  @Override
  public void start() {
    if (!ArchiveServiceConfig.isEnable()) {
      return;
    }

    if (started.compareAndSet(false, true)) {
      AccountArchiveEnableChangedNotifier.registerReloadArchiveAccountEnableListener(
          accountArchiveInfo -> ArchiveParameters
              .onAccountArchiveEnableChanged(accountArchiveInfo.getAccountId(),
                  accountArchiveInfo.isEnable()));
      AccountArchiveConfigService.get().start(() -> {
        // Nodes that do not deploy this app get no result or change-task listeners and never start
        // ArchiveService.
        if (Apps.isCurrentNodeDeployApp(ArchiveServiceConfig.getRunningAppId())) {
          DBArchiveResultNotifier
              .registerArchiveResultNotifyListener(di -> log.info("[DBArchiveResultNotifier] registerArchiveResultNotifyListener " + di));
          ArchiveChangeTaskNotifier.registerChangeTaskListener(di -> {
            log.info("[ArchiveChangeTaskNotifier] changeTaskListener " + di);
            // Each change-task notice is passed on to ArchiveService as a heartbeat.
            ArchiveService.get().fireHeartBeat(di);
          });
          ArchiveService.get().start();
        }
      });
    }
  }

  @Override
  public void stop() {
    // Stops the cron service, schedule service and archive service as well, even though start only
    // starts the config and archive services directly.
    if (started.compareAndSet(true, false)) {
      AccountArchiveConfigService.get().stop();
      CronService.get().stopService();
      ScheduleService.get().stop();
      ArchiveService.get().stop();
    }
  }
}
