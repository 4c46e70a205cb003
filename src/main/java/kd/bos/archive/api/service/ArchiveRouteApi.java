/*
 * Declares the public SDK call that copies archive route settings from one entity to another.
 */
package kd.bos.archive.api.service;

import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ArchiveRouteApi {

    void syncArchiveRoute(String srcEntityNumber, String toEntityNumber);

}
