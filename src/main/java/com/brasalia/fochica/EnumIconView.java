/*
 * Lets any Iconable status enum be shown in one image view, created from layouts through the
 * two-argument constructor.
 */
package com.brasalia.fochica;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.core.content.ContextCompat;

/**
 * Shows an Iconable: its drawable tinted with its colour, and its label as the description.
 */
public class EnumIconView extends ImageView {
    public EnumIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setIcon(Iconable icon) {
        setImageResource(icon.getIconRes());
        // The colour is resolved from its resource id and tints the whole drawable.
        setColorFilter(ContextCompat.getColor(getContext(), icon.getColorRes()));
        setContentDescription(getContext().getString(icon.getLabelRes()));
    }
}
