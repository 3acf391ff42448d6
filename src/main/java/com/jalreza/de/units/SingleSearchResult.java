/*
 * One search result with an index, code, label, description and points, which can be sent through
 * a Parcel, sorted by numeric code and compared for equality by index alone. Ordering ignores
 * index and equality ignores code, so two results can be equal in order yet unequal, or the
 * reverse.
 */
package com.jalreza.de.units;

import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.text.StringEscapeUtils;

import java.util.Comparator;

public class SingleSearchResult implements Comparable<SingleSearchResult>, Comparator, Parcelable {
    public int index;
    public String code;
    public String label;
    public String description;
    public Integer points;

    /**
     * Rebuilds results through the Parcel constructor, which must read fields in the same order
     * writeToParcel writes them.
     */
    public static final Creator CREATOR = new Creator() {
        @Override
        public SingleSearchResult createFromParcel(Parcel in) {
            return new SingleSearchResult(in);
        }

        @Override
        public SingleSearchResult[] newArray(int size) {
            return new SingleSearchResult[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public int compareTo(SingleSearchResult compareResult) {
        // Codes are compared numerically after stripping letters and separators; shorter codes are padded
        int code = Integer.parseInt(this.code.replace("-", "").replace("B", "").replace(".", "").replace("V", "").replace("S", "").replace("M", ""));
        int compareCode = Integer.parseInt(compareResult.code.replace("-", "").replace("B", "").replace(".", "").replace("V", "").replace("S", "").replace("M", ""));
        // Zeros are added up to eight digits, for example "B1.2-3" becomes 123 and then 12300000.
        // Any character not stripped above makes parseInt throw.
        while (code > 0 && code < 10000000) {
            code = Integer.parseInt(code + "0");
        }

        while (compareCode > 0 && compareCode < 10000000) {
            compareCode = Integer.parseInt(compareCode + "0");
        }

        if (code > compareCode) {
            return 1;
        } else {
            return code < compareCode ? -1 : 0;
        }
    }

    @Override
    public int compare(Object o1, Object o2) {
        // Casts both arguments, so anything other than a SingleSearchResult throws
        // ClassCastException.
        SingleSearchResult a = (SingleSearchResult)o1;
        SingleSearchResult b = (SingleSearchResult)o2;
        return a.compareTo(b);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof SingleSearchResult && ((SingleSearchResult)obj).index == this.index;
    }

    @Override
    public int hashCode() {
        // Depends on index only, matching equals.
        return this.index * 7 * 13;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.index);
        dest.writeString(this.code);
        dest.writeString(this.label);
        dest.writeString(this.description);
        // points is unboxed here and read back as an int; the field order must match the Parcel
        // constructor.
        dest.writeInt(this.points);
    }

    public SingleSearchResult(Parcel in) {
        this.index = in.readInt();
        this.code = in.readString();
        this.label = in.readString();
        this.description = in.readString();
        this.points = in.readInt();
    }

    public SingleSearchResult(int i, String c, String l, String d, Integer p) {
        this.index = i;
        this.code = c;
        // HTML entities in the label are decoded once here, for example &amp; becomes &; the
        // Parcel constructor keeps the label as it was written.
        this.label = StringEscapeUtils.unescapeHtml4(l);
        this.description = d;
        this.points = p;
    }

    public SingleSearchResult() {
    }
}
