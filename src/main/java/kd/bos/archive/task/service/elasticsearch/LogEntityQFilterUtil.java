/*
 * Decides whether a QFilter is a date range that LogEntityQFilterMatch can evaluate. Every
 * condition must be on opdate with a Date value. The accepted shapes are: "=" with no nest; ">" or
 * ">=" with exactly one AND nest of "<" or "<="; and "<" or "<=" with either no nest or one AND
 * nest of ">" or ">=". Any other outer operator is rejected.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class LogEntityQFilterUtil {
	
	private static final String OPDATE="opdate";
	public static boolean verify(QFilter qfilter) {
		String headCp = qfilter.getCP();
		List<QFilter.QFilterNest> nestList = qfilter.getNests(true);
		if(verifyFieldAndType(qfilter)==false) {
			return false;
		}
		
		if(headCp.equals("=")) {
			if(nestList.size()>0) {
				return false;
			}
		}else if(headCp.equals(">") || headCp.equals(">=")) {
			// A lower bound needs exactly one nested upper bound, because the matcher reads nest
			// zero without checking that it exists.
			if(nestList.size()!=1) {
				return false;
			}
			// An OR would join two ranges, and the matcher can test only one.
			if(nestList.get(0).isAnd()==false) {
				return false;
			}
			if(verifyFieldAndType(nestList.get(0).getFilter())==false) {
				return false;
			}
			
			String nestCp = nestList.get(0).getFilter().getCP();
			if(!nestCp.equals("<") && !nestCp.equals("<=")) {
				return false;
			}
			
		}else if(headCp.equals("<") || headCp.equals("<=")) {
			if(nestList.size()>1) {
				return false;
			}
			if(nestList.size()==1) {
				if(nestList.get(0).isAnd()==false) {
					return false;
				}
				if(verifyFieldAndType(nestList.get(0).getFilter())==false) {
					return false;
				}
				String nestCp = nestList.get(0).getFilter().getCP();
				if(!nestCp.equals(">") && !nestCp.equals(">=")) {
					return false;
				}
			}
		}else {
			return false;
		}
		return true;
	}
	
	/**
	 * Both the property name and the value type are checked, because the matcher casts the value
	 * to Date.
	 */
	private static boolean verifyFieldAndType(QFilter qfilter) {
		String property =qfilter.getProperty(); 
		Object value= qfilter.getValue();
		if(property.equals(OPDATE)==false){
			return false;
		}
		if(value instanceof Date==false) {
			return false;
		}
		return true;
	}
}
