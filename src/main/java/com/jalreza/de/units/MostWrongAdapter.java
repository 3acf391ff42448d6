/*
 * Fills list rows with a question's catalog name, a shortened plain-text form of its question
 * text, and a progress bar plus counter for its correct-answer share. getView inflates the row
 * layout passed to the constructor and caches its four views in a ViewHolder tag so recycled rows
 * skip the lookups. It then reads the counts from the WrongAnswerStat at that position. collectIds
 * returns the question ids in list order. The mode passed at construction switches the counter
 * from correct-of-total to a full bar over the wrong count.
 */
package com.jalreza.de.units;

import android.app.Activity;
import android.content.Context;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalreza.de.R;

import java.util.ArrayList;

/**
 * ArrayAdapter listing questions together with their answer statistics.
 */
public class MostWrongAdapter extends ArrayAdapter<WrongAnswerStat> {
    private Context context;
    /**
     * Only compared against 5 and 11 in getView; any other value shows the normal correct share.
     */
    private int mode;
    private ArrayList<WrongAnswerStat> items;
    private int layoutId;


    public MostWrongAdapter(Context context, int layoutResourceId, ArrayList<WrongAnswerStat> data, int mode) {
        super(context, layoutResourceId, data);
        this.layoutId = layoutResourceId;
        this.context = context;
        this.items = data;
        this.mode = mode;
    }

    /**
     * Walks the same list the adapter displays, so ids come out in row order and repeat if the
     * list holds a question twice.
     */
    public ArrayList<Integer> collectIds(){
        ArrayList<Integer> temp = new ArrayList<Integer>();
        for(WrongAnswerStat obj : items){
            temp.add(obj.getQuestionId());
        }
        return temp;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;

        ViewHolder holder;

        if (row == null) {
            // The context given to the constructor must be an Activity, or this cast throws
            // ClassCastException.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutId, parent, false);

            holder = new ViewHolder();
            holder.catalogView = row.findViewById(R.id.mostWrongCatalogTv);
            holder.questionView = row.findViewById(R.id.mostWrongQuestionTv);
            holder.progressView = row.findViewById(R.id.mostWrongProgressBar);
            holder.counterView = row.findViewById((R.id.mostWrongCounterTv));
            row.setTag(holder);
        } else {
            holder = (ViewHolder)row.getTag();
        }
        int wrong, correct;
        WrongAnswerStat data = items.get(position);

        if(data != null) {
            holder.catalogView.setText(data.getCatalogName());
            if( data.getQuestionText().length() > 0) {
                // fromHtml drops the markup, so the 110-character limit counts visible characters;
                // longer text is cut to its first 110 and passed through the ellipsis string
                // resource.
                Spanned string = Html.fromHtml(data.getQuestionText());
                if (string.length() > 110) {
                    holder.questionView.setText(context.getString(R.string.cSTRING_WITH_ELLIPSIS,
                            string.subSequence(0, 110).toString() ));
                } else {
                    holder.questionView.setText(string.toString());
                }
            } else {
                holder.questionView.setText("");
            }
            //calculate progressbar setting
            int percentInt;
            wrong = data.getWrongCount();
            correct = data.getCorrectCount();
            int total = wrong + correct;

            // Example: wrong=3, correct=7. Normally total=10 and percent=70, shown as 7 of 10. In
            // mode 5 or 11 the counter reads 3 of 3 at 100 and the bar is full.
            if (mode == 5 || mode == 11) {
                percentInt = 100;
                correct = wrong;
                total = correct;
            } else {
                percentInt = correct * 100 / total;
            }
            holder.progressView.setProgress(percentInt);
            holder.counterView.setText(context.getString(R.string.cHOW_MANY_OF_PERCENT, correct, total, percentInt));

        }
        return row;
    }

    static class ViewHolder {
        TextView catalogView;
        TextView questionView;
        ProgressBar progressView;
        TextView counterView;
    }

}
