/*
 * Holds six date-related strings and emits them as parameters of a NodeData named "date". The
 * constructor fills vnd and bsd from today shifted by offsets in VerneConstants. Either value can
 * later be replaced from a Calendar, which is formatted, or from a ready string, which is stored
 * as given.
 */
package sk.peltero.android.tags;

import java.util.Calendar;

import sk.peltero.android.nodetree.NodeData;
import sk.peltero.android.nodetree.NodeParameter;
import sk.peltero.android.utils.VerneConstants;

public class TagDate {
	public static final String FMT_DMY="dmy";
	
	public String vnd="";
	public String bsd="";
	public String tdc="";
	/**
	 * tdm and tdx start from the string limits in VerneConstants rather than empty.
	 */
	public String tdm=VerneConstants.LENGTH_OF_STAY_MIN_STRING;
	public String tdx=VerneConstants.LENGTH_OF_STAY_MAX_STRING;
	public String fmt=FMT_DMY;
	
	public TagDate(){
		Calendar cal=Calendar.getInstance();
		cal.add(Calendar.DATE, VerneConstants.DEPARTURE_IN);
		setVND(cal);
		// A fresh Calendar is needed here because add changes cal in place; reusing it would apply
		// both DEPARTURE_IN and ARRIVAL_IN to bsd.
		cal=Calendar.getInstance();
		cal.add(Calendar.DATE, VerneConstants.ARRIVAL_IN);
		setBSD(cal);
	
	}
	
	/**
	 * Formats as day.month.year with no zero padding; MONTH is zero-based, so 1 is added, e.g.
	 * DATE 5 with MONTH 2 gives "5.3." followed by the year.
	 */
	public void setBSD(Calendar cal){
		StringBuilder bld=new StringBuilder(12);
		bld.append(cal.get(Calendar.DATE)).append('.');
		bld.append(cal.get(Calendar.MONTH)+1).append('.');
		bld.append(cal.get(Calendar.YEAR));
		bsd=bld.toString();
	}
	
	/**
	 * The string is stored without any check, so it must already be in the form the reader of bsd
	 * expects.
	 */
	public void setBSD(String date){
		bsd=date;
	}
	
	/**
	 * Uses the same day.month.year formatting as setBSD(Calendar), but writes vnd.
	 */
	public void setVND(Calendar cal){
		StringBuilder bld=new StringBuilder(12);
		bld.append(cal.get(Calendar.DATE)).append('.');
		bld.append(cal.get(Calendar.MONTH)+1).append('.');
		bld.append(cal.get(Calendar.YEAR));
		vnd=bld.toString();
	}
	
	public void setVND(String date){
		vnd=date;
	}
	
	public NodeData getNodeData(){
		NodeData data=new NodeData(null,"date","");
		data.parameters.put("vnd", new NodeParameter("vnd",vnd,""));
		data.parameters.put("bsd", new NodeParameter("bsd",bsd,""));
		data.parameters.put("tdc", new NodeParameter("tdc",tdc,""));
		data.parameters.put("tdm", new NodeParameter("tdm",tdm,""));
		data.parameters.put("tdx", new NodeParameter("tdx",tdx,""));
		data.parameters.put("fmt", new NodeParameter("fmt",fmt,""));
		return data;
	}
}
