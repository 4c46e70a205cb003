/*
 * Stand-in for the outside platform: told when a tenant gains or loses accounts, or changes.
 */
package kd.bos.tenant.listener;

public interface TenantListener {
    void onTenantAccountsAdded(TenantListenerInfo info);

    void onTenantAccountsRemoved(TenantListenerInfo info);

    void onTenantChanged(TenantListenerInfo info);
}
