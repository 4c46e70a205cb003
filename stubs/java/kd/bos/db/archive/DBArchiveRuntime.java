/*
 * Stand-in for the outside platform: the archive layer's state for each account (the archive configs and index
 * configs of its tables, whether it archives) and the loader the application hands in. The loader is the
 * application's implementation of ArchiveConfigLoader registered in META-INF/services, found with ServiceLoader
 * as the platform finds a plug-in's. The account is the one of the current thread's request context.
 */
package kd.bos.db.archive;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.db.archive.config.ArchiveConfig;
import kd.bos.db.archive.config.ArchiveIndexConfig;
import kd.bos.util.PlatformSettings;

public final class DBArchiveRuntime {
    private static final DBArchiveRuntime INSTANCE = new DBArchiveRuntime();
    private static volatile ArchiveConfigLoader loader;

    private final Map<String, AccountConfigs> accounts = new ConcurrentHashMap<>();

    private DBArchiveRuntime() {
    }

    public static DBArchiveRuntime get() {
        return INSTANCE;
    }

    /** The application's loader; IllegalStateException when none is registered. */
    public static ArchiveConfigLoader getArchiveConfigLoader() {
        ArchiveConfigLoader found = loader;
        if (found == null) {
            synchronized (DBArchiveRuntime.class) {
                if (loader == null) {
                    Iterator<ArchiveConfigLoader> it = ServiceLoader
                            .load(ArchiveConfigLoader.class, DBArchiveRuntime.class.getClassLoader()).iterator();
                    if (!it.hasNext()) {
                        throw new IllegalStateException("No " + ArchiveConfigLoader.class.getName()
                                + " is registered in META-INF/services");
                    }
                    loader = it.next();
                }
                found = loader;
            }
        }
        return found;
    }

    /** Loads the account's archive configs from the loader, unless they are loaded and {@code force} is false. */
    public void loadArchiveConfigs(boolean force) {
        current().loadConfigs(force);
    }

    /** Loads the account's index configs from the loader, unless they are loaded and {@code force} is false. */
    public void loadArchiveIndexConfigs(boolean force) {
        current().loadIndexConfigs(force);
    }

    /** Whether archiving is on (setting archive.enable, which a system property overrides). */
    public boolean getArchiveAccountEnable() {
        return Boolean.parseBoolean(PlatformSettings.get("archive.enable", "false"));
    }

    /** The configs of the current account. */
    ArchiveConfigProvider getProvider() {
        return current();
    }

    /** Loads again the configs of one entity, if the account's configs are loaded. */
    void reloadArchiveConfig(String entityName) {
        current().reloadConfigs(entityName);
    }

    /** Loads again the index config of one entity, if the account's index configs are loaded. */
    void reloadArchiveIndexConfig(String entityName) {
        current().reloadIndexConfig(entityName);
    }

    private AccountConfigs current() {
        RequestContext rc = RequestContext.get();
        if (rc == null) {
            throw new IllegalStateException("No request context is bound to thread " + Thread.currentThread().getName());
        }
        return accounts.computeIfAbsent(rc.getTenantId() + "/" + rc.getAccountId(), k -> new AccountConfigs());
    }

    private static String key(String table) {
        return table.toLowerCase(Locale.ENGLISH);
    }

    /** The configs of one account; null sets mean not loaded yet. */
    private static final class AccountConfigs implements ArchiveConfigProvider {
        private volatile Set<ArchiveConfig> configs;
        private volatile Map<String, ArchiveIndexConfig> indexConfigs;

        synchronized void loadConfigs(boolean force) {
            if (force || configs == null) {
                configs = Collections.unmodifiableSet(new LinkedHashSet<>(getArchiveConfigLoader().loadAll()));
            }
        }

        synchronized void loadIndexConfigs(boolean force) {
            if (force || indexConfigs == null) {
                Map<String, ArchiveIndexConfig> map = new ConcurrentHashMap<>();
                for (ArchiveIndexConfig config : getArchiveConfigLoader().loadIndexAll()) {
                    map.put(key(config.getTable()), config);
                }
                indexConfigs = map;
            }
        }

        /** The configs of an entity are the ones named after it: "entity" and "entity.<child>". */
        synchronized void reloadConfigs(String entityName) {
            if (configs == null) {
                return;
            }
            String name = entityName.toLowerCase(Locale.ENGLISH);
            Set<ArchiveConfig> set = new LinkedHashSet<>();
            for (ArchiveConfig config : configs) {
                if (!config.getName().equals(name) && !config.getName().startsWith(name + '.')) {
                    set.add(config);
                }
            }
            set.addAll(getArchiveConfigLoader().load(entityName));
            configs = Collections.unmodifiableSet(set);
        }

        synchronized void reloadIndexConfig(String entityName) {
            if (indexConfigs == null) {
                return;
            }
            ArchiveConfigLoader configLoader = getArchiveConfigLoader();
            String table = key(configLoader.getEntityMainTable(entityName));
            ArchiveIndexConfig config = configLoader.loadIndex(entityName);
            if (config == null) {
                indexConfigs.remove(table);
            } else {
                indexConfigs.put(table, config);
            }
        }

        @Override
        public ArchiveIndexConfig getIndexConfig(String table) {
            Map<String, ArchiveIndexConfig> map = indexConfigs;
            return map == null ? null : map.get(key(table));
        }
    }
}
