/*
 * A TextView that, when inflated from XML with attributes, loads a Roboto font from assets. The
 * weight is picked by a string attribute in its styleable.
 */
package com.calvodex.serverhealthmonitor.Views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.calvodex.serverhealthmonitor.R;

public class VarelaTextView extends TextView {

    Context context;
    public VarelaTextView(Context context) {

        super(context);
        this.context=context;

    }

    public VarelaTextView(Context context, AttributeSet attrs) {
        super(context,attrs);
        this.context=context;
        TypedArray ta = context.obtainStyledAttributes(attrs,R.styleable.VarelaTextView);
        int textStyle=0;
        // Index 0 of the VarelaTextView styleable is read as the weight name. When it is unset,
        // Regular is used, so the path becomes fonts/Roboto-Regular.ttf.
        String fName = ta.getString(textStyle);
        if (fName==null)fName="Regular";
        fName="fonts/Roboto-"+fName+".ttf";
        ta.recycle();
        setFont(context,fName);

    }

    /**
     * Like the one-argument constructor, this one applies no font.
     */
    public VarelaTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
        this.context=context;
    }

    public void setFont(Context context,String fontName) {
        // The asset font is not loaded when rendering in the layout editor.
        if (!(this.isInEditMode())) {
            Typeface varela= Typeface.createFromAsset(context.getAssets(),fontName);
            this.setTypeface(varela);
        }
    }
}
