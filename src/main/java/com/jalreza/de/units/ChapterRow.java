/*
 * Holds one chapter row as strings, read from the cursor's current row in the constructor, plus
 * the category the caller passes in.
 */
package com.jalreza.de.units;

import android.database.Cursor;

public class ChapterRow {
  private String category;
  private String name;
  private String shortDesc;
  private String included;
  private String image;
  private String description;
	
  public ChapterRow(Cursor cursor, String category){
    // The cursor must already be positioned on a row and must include the five Z columns read
    // here.
    name = cursor.getString(cursor.getColumnIndex("ZNAME"));
    shortDesc = cursor.getString(cursor.getColumnIndex("ZSHORTDESC"));
    included = cursor.getString(cursor.getColumnIndex("ZINCLUDED"));
    image = cursor.getString(cursor.getColumnIndex("ZIMAGE"));
    description = cursor.getString(cursor.getColumnIndex("ZDESC"));
    this.category = category;
  }

	public String getCategory() {
		return category;
	}

	public String getDescription() {
		return description;
	}

	public String getImage() {
		return image;
	}

  public String getIncludedMarker() {
    // Wrapping in commas makes whole-entry substring tests possible: "3,15" becomes ",3,15,",
    // which contains ",15," but not ",5,".
    return ","+included+",";
  }

  public String getName() {
    return name;
  }

  public String getShortDesc() {
    return shortDesc;
  }
}
