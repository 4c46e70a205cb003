/*
 * Builds Elasticsearch index names from the account number, the main table and a day suffix.
 * Archive names add the part of the logic suffix after its "$". For account acct and table t_log,
 * the source index for a day is log-acct-t_log- followed by the eight-digit day. The archive form
 * of the same name inserts -x after acct when the logic suffix is a$x.
 */
package kd.bos.archive.task.service.elasticsearch;

import kd.bos.archive.task.config.ESConfiguration;

public class IndexNameUtil {
	final static String SCHEMA_PREFIX = "log-";
	final static String SCHEMA_PREFIX_ARCHIVE = "log-archive-";
	
	public static String getAccountIndexPrefix(ESConfiguration configuration, boolean isArchive) {
		StringBuilder sb = new StringBuilder();
		sb.append(isArchive?SCHEMA_PREFIX_ARCHIVE:SCHEMA_PREFIX).append(configuration.getDcESConfig().getAccountNumber());
		sb.append(IndexNameUtil.getArchiveIndexIdent(configuration,isArchive));
		return sb.toString();
	}

	public static String getTableIndexPrefix(ESConfiguration configuration, boolean isArchive) {
		String accountPrefix = getAccountIndexPrefix(configuration,isArchive);
		return accountPrefix +'-' + configuration.getMainTable() + '-';
	}
	
	public static String getTableIndex(ESConfiguration configuration,String dateSuffix, boolean isArchive) {
        return getTableIndexPrefix(configuration,isArchive) + dateSuffix;
    }
	
	public static String getArchiveIndexIdent(ESConfiguration configuration,boolean isArchive) {
		if(isArchive==false) {
			return "";
		}
		String logicSuffix = configuration.getConfigEntity().getLogicSuffix();
		// Only the text after the first "$" is kept; a suffix with no "$" is used whole.
		int indexLg = logicSuffix.indexOf("$");
		if(indexLg!=-1) {
			logicSuffix = logicSuffix.substring(indexLg+1);
		}
		return '-' + logicSuffix;
	}
}
