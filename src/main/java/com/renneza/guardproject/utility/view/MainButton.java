package com.renneza.guardproject.utility.view;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;

import com.renneza.guardproject.R;
import com.renneza.guardproject.utility.Utility;

/**
 * The wide action button of the newer screens, drawn in the colour of its ButtonMode; a button
 * that cannot be clicked is shown faded.
 */
public class MainButton extends AppCompatButton {

    public enum ButtonMode {
        Red(R.color.accentRed), Green(R.color.accentGreen), Accent(R.color.colorAccent);

        private final int color;

        ButtonMode(int color) {
            this.color = color;
        }
    }

    public MainButton(Context context) {
        super(context);
    }

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MainButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Filled: the mode's colour behind white text. Otherwise the text and an outline take the
     * mode's colour.
     */
    public void setMode(ButtonMode mode, boolean filled) {
        int color = ContextCompat.getColor(getContext(), mode.color);
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(Utility.dpToInt(getContext(), 4));
        if (filled) {
            background.setColor(color);
            setTextColor(Color.WHITE);
        } else {
            background.setColor(Color.TRANSPARENT);
            background.setStroke(Utility.dpToInt(getContext(), 1), color);
            setTextColor(color);
        }
        setBackground(background);
    }

    @Override
    public void setClickable(boolean clickable) {
        super.setClickable(clickable);
        setAlpha(clickable ? 1f : 0.5f);
    }
}
