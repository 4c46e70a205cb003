package kd.bos.archive;

import kd.bos.context.RequestContext;
import kd.bos.dc.api.model.Account;
import kd.bos.dc.utils.AccountUtils;

/**
 * Sets the request context of the configured account on the test thread, as the platform does for every call.
 */
public final class AccountContext {

	private AccountContext() {
	}

	public static RequestContext set() {
		// Uses the first account of the environment, and fails when the environment lists none.
		Account account = AccountUtils.getAllAccountsOfCurrentEnv().get(0);
		RequestContext rc = RequestContext.create(true);
		rc.setTenantId(account.getTenantId());
		rc.setAccountId(account.getAccountId());
		return rc;
	}
}
