/*
 * Lists the other archive databases configured in MC for a route, through one shared instance, as
 * key and name pairs read from the route's info.
 */
package kd.bos.archive.api.service.impl;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.archive.api.dto.McDatabase;
import kd.bos.archive.api.service.ArchiveMcApi;
import kd.bos.db.archive.MCArchive;
import kd.bos.db.archive.RouteInfo;

public class ArchiveMcApiImpl implements ArchiveMcApi {

    private ArchiveMcApiImpl() {
    }

    private static final ArchiveMcApiImpl INSTANCE = new ArchiveMcApiImpl();

    public static ArchiveMcApiImpl get() {
        return ArchiveMcApiImpl.INSTANCE;
    }

    @Override
    public List<McDatabase> findDatabase(String currentRoute) {
        RouteInfo routeInfo = MCArchive.get(currentRoute);
        return routeInfo.getArchiveInfo().stream()
                .filter(archiveInfo -> !currentRoute.equals(archiveInfo.getKey()))
                .map(archiveInfo -> new McDatabase(archiveInfo.getKey(), archiveInfo.getName()))
                .collect(Collectors.toList());
    }
}
