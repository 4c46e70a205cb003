/*
 * Builds the Elasticsearch connection settings for the current data center from the data-center
 * info map that is fetched for the request's account and tenant. getDcESServer reads the
 * log-enable flag and the data-center number. It stores the main cluster under that number and
 * each archive cluster under its own key, turning every cluster entry into URIs and credentials
 * through getESClusterUri. Instances come only from getDcESServer, since both constructors are
 * private.
 */
package kd.bos.archive.task.service.elasticsearch.config;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.db.RequestContextInfo;
import kd.bos.db.archive.MCArchive;
import kd.bos.encrypt.Encrypters;

public class ESConfig {
	
	private boolean isEslogEnable;//日志是否迁移到es
	private String accountNumber;//数据中心编码
	private Map<String,ESServerUri> esServerUriMap;//数据中心编码:es地址
	
	private ESConfig(){}
	
	private ESConfig(boolean isEslogEnable,String accountNumber,Map<String,ESServerUri> esServerUriMap){
		this.isEslogEnable=isEslogEnable;
		this.accountNumber=accountNumber;
		this.esServerUriMap=esServerUriMap;
	}
	
	public boolean isEslogEnable() {
		// True only when the flag was set and the map holds a cluster under this data center's
		// number, so a missing main cluster turns logging off even when the flag is true.
		return isEslogEnable? null !=esServerUriMap.get(accountNumber):false;
	}

	public String getAccountNumber() {
		return accountNumber;
	}

	public Map<String,ESServerUri> getEsServerUriMap() {
		return esServerUriMap;
	}


	public static ESConfig getDcESServer(){
		RequestContextInfo rc = null;
		// A failure while reading the request context is rethrown unchecked, so callers see no
		// checked exception.
		try {
			rc = RequestContextInfo.get();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		Map dc = MCArchive.getDCInfo(rc.getAccountId(), rc.getTenantId());
		Map<String,ESServerUri> esServerUriMap=new HashMap<String,ESServerUri>();
		boolean isEslog=false;
		// These defaults stand when no data-center info is found: flag false, an empty number and
		// an empty map.
		String accountNumber="";
		if (dc !=null ){
			Object isEslogEnable=dc.get("isEslogEnable");
			if(isEslogEnable!=null){
				// The value is matched by its text, so Boolean true and the string "true" in any
				// case both enable it, and any other value disables it.
				isEslog=Boolean.parseBoolean(isEslogEnable.toString());
			}
			
			accountNumber=((String)dc.get("datacenternumber")).trim();
			Object esloginfo= dc.get("esCluster");
			if(esloginfo != null){
				LinkedHashMap esCluster=(LinkedHashMap) esloginfo;
				// An empty cluster map is skipped, which later makes isEslogEnable report false.
				if(!esCluster.isEmpty()){
					esServerUriMap.put(accountNumber, getESClusterUri(esCluster));
				}
			}
			Object esLogArchiveInfo= dc.get("esArchiveCluster");
			if(esLogArchiveInfo != null){
				ArrayList archiveKeys=(ArrayList) esLogArchiveInfo;
				LinkedHashMap archiveKey=null;
				// Each entry is a map holding a key and an esCluster; entries with no cluster or
				// an empty one add nothing, and a key equal to the data-center number replaces the
				// main cluster in the map.
				for(Object o : archiveKeys){
					archiveKey=(LinkedHashMap) o;
					String key=(String) archiveKey.get("key");
					Object archiEsloginfo= archiveKey.get("esCluster");
					if(archiEsloginfo != null){
						LinkedHashMap esCluster=(LinkedHashMap) archiEsloginfo;
						if(!esCluster.isEmpty()){
							esServerUriMap.put(key, getESClusterUri(esCluster));
						}
					}
				}
			}
		}
		return new ESConfig(isEslog,accountNumber,esServerUriMap);
	}

	//解析ES集群配置信息
	private static ESServerUri getESClusterUri(LinkedHashMap esCluster){
		ESServerUri serverUri=new ESServerUri();
		String userName=(String) esCluster.get("username");
		String passwd=Encrypters.decode((String) esCluster.get("passwd"));
		List urls=(ArrayList) esCluster.get("urls");
		for(Object o:urls){
			LinkedHashMap key=(LinkedHashMap) o;
			String host=(String) key.get("ip");
		    String port=String.valueOf(key.get("port"));
			serverUri.getUriList().add("http://" + host + ":" + port);
		}
		serverUri.setUsername(null !=userName ? userName : "");
		serverUri.setPassword(null != passwd ? passwd : "");
		return  serverUri;
	}

	private static ESServerUri getESServerUri(Object esloginfo) {
		// Reads a flat list of entries keyed host, port, userName and passwd; each entry adds a
		// URI, the credentials kept are those of the last entry, and an empty list leaves both as
		// empty strings.
		ESServerUri serverUri=new ESServerUri();
		String userName=null;
		String passwd=null;
		for(Object o:(ArrayList)esloginfo){
			LinkedHashMap key=(LinkedHashMap) o;
			String host=(String) key.get("host");
			String port=(String) key.get("port");
			userName=(String) key.get("userName");
			passwd=Encrypters.decode((String) key.get("passwd"));
			serverUri.getUriList().add("http://" + host + ":" + port);
		}
		serverUri.setUsername(null !=userName ? userName : "");
		serverUri.setPassword(null != passwd ? passwd : "");
		return  serverUri;
	}
}
