/*
 * Compound view that shows a running total. Every change to count re-renders the number and suffix
 * text from Tools.getFileSize and Tools.getFileSizeSuffix, while the description line is fixed at
 * construction. count has no lower bound, so subtractCount can take it below zero.
 */
package com.seldetor.trace.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.seldetor.trace.utils.Tools;
import com.ixvomex.trace_wechat.R;

public class CounterView extends RelativeLayout {
    private final TextView sizeText;
    private final TextView suffixText;
    private final TextView descText;

    private long count;

    public CounterView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public void addCount(long count) {
        this.count += count;
        sizeText.setText(Tools.getFileSize(this.count, false));
        suffixText.setText(Tools.getFileSizeSuffix(this.count));
    }

    public void subtractCount(long count) {
        this.count -= count;
        sizeText.setText(Tools.getFileSize(this.count, false));
        suffixText.setText(Tools.getFileSizeSuffix(this.count));
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        // Resetting to zero and then going through addCount keeps the text refresh in one place.
        this.count = 0;
        addCount(count);
    }

    public CounterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        View view = LayoutInflater.from(context).inflate(R.layout.counter_view, this);
        sizeText = view.findViewById(R.id.counter);
        suffixText = view.findViewById(R.id.suffix);

        descText = view.findViewById(R.id.desc);
        descText.setText(R.string.clean_available);

        // Runs after the text views are found so the initial zero total is rendered; moving it
        // earlier would dereference null fields.
        addCount(0);
    }

}
