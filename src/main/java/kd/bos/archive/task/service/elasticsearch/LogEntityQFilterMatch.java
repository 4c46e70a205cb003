/*
 * Tests whether a yyyyMMdd index day falls inside the opdate range that a QFilter describes. The
 * constructor always turns the range into an upper bound or equality in head, and an optional
 * lower bound in tail, whichever order the filter gives them in. isMatch then checks head first
 * and tail second. Both bounds are cut to whole days, so they compare directly with the midnight
 * dates that are parsed from index suffixes.
 */
package kd.bos.archive.task.service.elasticsearch;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import kd.bos.orm.query.QFilter;
import kd.bos.xdb.util.DateUtil;

public class LogEntityQFilterMatch {
	/**
	 * head holds "=", "<" or "<=" for filters that LogEntityQFilterUtil.verify accepts. tail is
	 * set only when hasTail is true.
	 */
	private NodeFilter head;
	private NodeFilter tail;
	private boolean hasTail=false;
	public static class NodeFilter {
		String cp;
		Date value;
		public NodeFilter(String cp,Date value) {
			this.cp=cp;
			this.value = value;
		}
	}
	
	public LogEntityQFilterMatch(QFilter qfilter) throws ParseException {
		String headCp = qfilter.getCP();
		List<QFilter.QFilterNest> nestList = qfilter.getNests(true);
		// Formatting and then reparsing as yyyyMMdd drops the time of day, so a bound at any hour
		// becomes midnight of that day.
		Date firstValue=DateUtil.getDateFormat("yyyyMMdd").parse(DateUtil.getDateFormat("yyyyMMdd").format((Date) qfilter.getValue()));
	
		if(headCp.equals("=")) {
			head = new NodeFilter(headCp,firstValue);
		}else if(headCp.equals(">") || headCp.equals(">=")) {
			tail = new NodeFilter(headCp,firstValue);
			Date nextValue=DateUtil.getDateFormat("yyyyMMdd").parse(DateUtil.getDateFormat("yyyyMMdd").format((Date) nestList.get(0).getFilter().getValue()));
			head = new NodeFilter(nestList.get(0).getFilter().getCP(),nextValue);
			hasTail =true;
		}else if(headCp.equals("<") || headCp.equals("<=")) {
			head = new NodeFilter(headCp,firstValue);
			// An upper bound given alone leaves tail unset and hasTail false, and only head is
			// checked.
			if(nestList.size()==1) {
				Date nextValue=DateUtil.getDateFormat("yyyyMMdd").parse(DateUtil.getDateFormat("yyyyMMdd").format((Date) nestList.get(0).getFilter().getValue()));
				tail = new NodeFilter(nestList.get(0).getFilter().getCP(),nextValue);
				hasTail =true;
			}
		}
	}
	
	public NodeFilter getHead() {
		return head;
	}

	public NodeFilter getTail() {
		return tail;
	}

	private boolean isHasTail() {
		return hasTail;
	}

	public boolean isMatch(String indexSuff) throws ParseException {
		// A suffix such as the eight digits of a day parses to midnight of that day, the same form
		// as the bounds.
		Date indexTime=DateUtil.getDateFormat("yyyyMMdd").parse(indexSuff);
		
		if(head.cp.equals("=")) {
			if(indexTime.equals(head.value)==false) {
				return false;
			}
		}else if(head.cp.equals("<")) {
			if(indexTime.before(head.value)==false) {
				return false;
			}
			if(hasTail) {
				if(tail.cp.equals(">")) {
					if(indexTime.after(tail.value)==false) {
						return false;
					}
				}else if(tail.cp.equals(">=")) {
					// ">=" is written as after-or-equal, because Date has no inclusive comparison.
					if(indexTime.after(tail.value)==false && indexTime.equals(tail.value)==false) {
						return false;
					}
				}
			}
		}else if(head.cp.equals("<=")) {
			if(indexTime.before(head.value)==false && indexTime.equals(head.value)==false) {
				return false;
			}
			
			if(hasTail) {
				if(tail.cp.equals(">")) {
					if(indexTime.after(tail.value)==false) {
						return false;
					}
				}else if(tail.cp.equals(">=")) {
					if(indexTime.after(tail.value)==false && indexTime.equals(tail.value)==false) {
						return false;
					}
				}
			}
		}
		return true;
	}
}
