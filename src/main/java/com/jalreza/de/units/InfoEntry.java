/*
 * Holds one info text with its topic and the class ids it targets, parsed from a comma-separated
 * string. It answers whether the entry applies to one class or to any of several.
 */
package com.jalreza.de.units;

import java.util.ArrayList;

public class InfoEntry {
	private int id;
	private boolean isForAll;
	private String title;
	private String content;
	private int topic;
	private ArrayList<Integer> classIds = new ArrayList<>();

	public InfoEntry(int id,int isForAll,String title,String content,int topic,String forClassesStr){
		this.id = id;
		// The flag is inverted from the stored number: 0 becomes true and any other value false.
		this.isForAll = isForAll==0;
		this.title = title;
		this.content = content;
		this.topic = topic;
		// forClassesStr must not be null. Parts that fail to parse are skipped, so "3,x,,7" gives
		// [3, 7], and a part with a space such as " 7" is dropped too.
		String[] forClasses = forClassesStr.split(",");
		for(String classId:forClasses){
			int c = -1;
			try{
				c = Integer.parseInt(classId);
				classIds.add(c);
			}catch(NumberFormatException nfe){
				//shouldn't add.
			}
		}
	}

	public int getId() {
		return id;
	}

	public int getTopic() {
		return topic;
	}

	public String getTitle() {
		return title;
	}

	//is specified for this class
	public boolean containsClass(int classId){
		for(Integer i:classIds){
			if(classId==i){
				return true;
			}
		}
		return false;
	}

	public boolean isForAll() {
		return isForAll;
	}

	//for all and specified for this class
	public boolean appliesTo(int classId){
		// Both conditions must hold, so an entry whose flag is false never applies, whatever its
		// class list.
		return isForAll&&containsClass(classId);
	}

	//applies to any of the given classes
	public boolean appliesToAny(ArrayList<Integer> classIds){
		// Stops at the first matching class; an empty list gives false.
		for(int classId:classIds){
		try{
			if(appliesTo(classId))
				return true;
		}catch(NumberFormatException ex){

		}
		}
		return false;
	}

	@Override
	public String toString(){
		StringBuilder sb = new StringBuilder();
		sb.append("ID: "+id+", isForAll: "+isForAll+", title: "+title+", content: "+content+", thema: "+topic+", forClasses: ");
		// Ids are separated by ", " with nothing after the last one, e.g. "forClasses: 3, 7".
		for(int i=0;i<classIds.size();i++){
			if(i==classIds.size()-1){
				sb.append(classIds.get(i));
			}else{
				sb.append(classIds.get(i));
				sb.append(", ");
			}
		}
		return sb.toString();
	}
}
