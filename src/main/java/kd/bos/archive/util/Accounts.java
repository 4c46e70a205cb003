package kd.bos.archive.util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.archive.ArchiveLogable;
import kd.bos.archive.service.ArchiveService;
import kd.bos.context.OperationContextCreator;
import kd.bos.context.RequestContext;
import kd.bos.db.RequestContextInfo;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;
import kd.bos.tenant.listener.TenantListener;
import kd.bos.tenant.listener.TenantListenerInfo;
import kd.bos.tenant.listener.TenantListenerManager;
import kd.bos.thread.ThreadLifeCycleManager;
import kd.bos.threads.ThreadPools;

/**
 * Keeps a process-wide list of request contexts, one per tenant account, for other code to read.
 * The list is filled once from the current environment's accounts when the class loads, and a
 * tenant listener registered in the same step updates it afterwards. Listener callbacks act only
 * when the system property mc.type equals ZK, ignoring case. Each callback catches and logs its
 * own exceptions instead of throwing them into the listener manager.
 */
public class Accounts implements ArchiveLogable {
	/**
	 * Copy-on-write, so listener threads can add and remove while other threads iterate; each
	 * iteration sees a snapshot.
	 */
	private static List<RequestContext> rcList = new CopyOnWriteArrayList<>();

	static {

        List<Account> allAccounts = new ArrayList<>();
        // If the lookup fails, the error is logged and the list starts empty; only later listener
        // events can fill it.
        try {
        	allAccounts = AccountUtils.getAllAccountsOfCurrentEnv();
        } catch(Exception e) {
        	ArchiveLogable.log.error("ScheduleService getAllAccountsOfCurrentEnv failed: " + e.getMessage(), e);
        }
        for (Account account : allAccounts) {
            RequestContext rc = RequestContext.create(false);
            rc.setAccountId(account.getAccountId());
            rc.setTenantId(account.getTenantId());
            rcList.add(rc);
        }
        
        TenantListenerManager.addTenantListener(new TenantListener() {
			@Override
			public void onTenantAccountsAdded(TenantListenerInfo tenantListenerInfo) {
				try {
					String typeString = System.getProperty("mc.type");
					if ("ZK".equalsIgnoreCase(typeString)) {
						for(Account account : tenantListenerInfo.getAccountList()) {
							RequestContext rc = RequestContext.create(false);
				            // The tenant id here comes from the event's tenant number, not from
				            // the account; removal matches on the same value.
				            rc.setTenantId(tenantListenerInfo.getTenantnumber());
				            rc.setAccountId(account.getAccountId());
				            rcList.add(rc);
						}
			        }
				 }catch (Exception e) {
					OperationContextCreator.getOrCreateForBos();
		        	ArchiveLogable.log.error("TenantListener onTenantAccountsAdded failed: " + e.getMessage(), e);
				}
			}

			@Override
			public void onTenantAccountsRemoved(TenantListenerInfo tenantListenerInfo) {
				try {
					String typeString = System.getProperty("mc.type");
					if ("ZK".equalsIgnoreCase(typeString)) {
						for(Account account : tenantListenerInfo.getAccountList()) {
							// Removed from the list itself: a copy-on-write iterator can't remove.
							Iterator<RequestContext> it = rcList.iterator();
							while( it.hasNext() ){
							 RequestContext requestContext = it.next();
							 // Every context that matches both the account id and the tenant
							 // number is removed, since the loop keeps scanning after a hit.
							 if (requestContext.getAccountId().equals(account.getAccountId()) && requestContext.getTenantId().equals(tenantListenerInfo.getTenantnumber())) {
								 rcList.remove(requestContext);
							 }					 
							}
						}
			        }		
				} catch(Exception e) {
					OperationContextCreator.getOrCreateForBos();
		        	ArchiveLogable.log.error("TenantListener onTenantAccountsRemoved failed: " + e.getMessage(), e);
				}
			}

			@Override
			public void onTenantChanged(TenantListenerInfo tenantListenerInfo) {
				try {
					String typeString = System.getProperty("mc.type");
					if ("ZK".equalsIgnoreCase(typeString)) {
						for(Account account : tenantListenerInfo.getAccountList()) {
							// Database initialization runs on a pool thread for each account, with
							// that account's tenant and account ids bound to the thread only while
							// the call runs.
							ThreadPools.executeOnce("ArchiveService.initArchiveDB", ThreadLifeCycleManager.wrapRunnable(() -> {
								final RequestContextInfo rc = new RequestContextInfo(account.getTenantId(), account.getAccountId());
								// try-with-resources releases the thread's request context after
								// initArchiveDB returns or throws; failures are logged for each
								// account.
								try (AutoCloseable ignored = rc.setupThreadRequestContext()) {
									ArchiveService.initArchiveDB();
								} catch (Exception e) {
									ArchiveLogable.log.error("ArchiveService.initArchiveDB failed: " + e.getMessage(), e);
								}
					        }));
						}
			        }				
				} catch(Exception e) {
					OperationContextCreator.getOrCreateForBos();
		        	ArchiveLogable.log.error("TenantListener onTenantChanged failed: " + e.getMessage(), e);
				}
			}
        });
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public static List<RequestContext> getAccountRequestContext() {
        return rcList;
    }
}
