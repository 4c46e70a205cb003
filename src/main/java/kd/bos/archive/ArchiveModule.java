package kd.bos.archive;

import kd.sdk.annotation.SdkModule;
import kd.sdk.module.Module;

/**
 *
 * ArchiveModule
 * <p>
 *     Module for Archive
 * </p>
 */
@SdkModule(name = "kd.bos.archive", desc = "归档引擎服务")
public class ArchiveModule implements Module {

}
