/*
 * Declares the public SDK lookup of archive databases available relative to a given route.
 */
package kd.bos.archive.api.service;

import java.util.List;

import kd.bos.archive.api.dto.McDatabase;
import kd.sdk.annotation.SdkPublic;

@SdkPublic
public interface ArchiveMcApi {

    List<McDatabase> findDatabase(String currentRoute);

}
