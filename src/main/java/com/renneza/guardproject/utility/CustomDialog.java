/*
 * Builds alert dialogs from one inflated custom layout instead of the stock alert views. The
 * constructors inflate the layout, hide its title, message and button areas and install it with
 * setView; each setter then reveals and fills its area and returns this for chaining. The built
 * AlertDialog is kept in a field by create or show, and the button and list-item handlers read
 * that field at click time to pass it to listeners and to close it, unless closing on click was
 * turned off.
 */
package com.renneza.guardproject.utility;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.InsetDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.renneza.guardproject.R;

/**
 * Custom Dialog Design
 */
@SuppressWarnings("unused")
public class CustomDialog extends AlertDialog.Builder {
    private LinearLayout mViews;
    private ListView mListView;
    /**
     * Stays null until create or show runs; a click before then gives listeners a null dialog, and
     * dismiss does nothing.
     */
    private AlertDialog dialog;
    private View dialog_design;
    private boolean dismissible = true;

    /**
     * Each setter first makes its area visible, because load hides it; both setTitle overloads
     * write the same TextView, so the last call wins.
     */
    public CustomDialog setTitle(CharSequence title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    public CustomDialog setTitle(int title) {
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mTitleNormal)).setText(title);
        return this;
    }

    public CustomDialog setMessage(CharSequence message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    public CustomDialog setMessage(int message) {
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.VISIBLE);
        ((TextView) dialog_design.findViewById(R.id.mMessage)).setText(message);
        return this;
    }

    public CustomDialog setPositiveButton(int text, final DialogInterface.OnClickListener onClickListener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(text);
        // Every button reports which as 0, so a listener shared by several buttons cannot tell
        // them apart by that argument.
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(dialog, 0);
            // Runs after the listener, so the listener still sees an open dialog; with dismissible
            // set to false the dialog stays up.
            dismiss();
        });
        return this;
    }

    public CustomDialog setPositiveButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonPos)).setText(text);
        dialog_design.findViewById(R.id.mButtonPos).setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(dialog, 0);
            dismiss();
        });
        return this;
    }

    public CustomDialog setNeutralButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeu).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeu)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeu).setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(dialog, 0);
            dismiss();
        });
        return this;
    }

    public CustomDialog setNegativeButton(CharSequence text, final DialogInterface.OnClickListener onClickListener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(dialog, 0);
            dismiss();
        });
        return this;
    }

    public CustomDialog setNegativeButton(int text, final DialogInterface.OnClickListener onClickListener) {
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.VISIBLE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.VISIBLE);
        ((Button) dialog_design.findViewById(R.id.mButtonNeg)).setText(text);
        dialog_design.findViewById(R.id.mButtonNeg).setOnClickListener(view -> {
            if (onClickListener != null)
                onClickListener.onClick(dialog, 0);
            dismiss();
        });
        return this;
    }

    @Override
    public AlertDialog create() {
        dialog = super.create();
        return dialog;
    }

    @Override
    public AlertDialog show() {
        // Keeps the shown dialog so the click handlers can close it, then sets the alpha of the
        // window background, read as an InsetDrawable, to 0 so that background is fully
        // transparent. A missing window or background is swallowed and the dialog is still
        // returned.
        try {
            dialog = super.show();
            ((InsetDrawable) dialog.getWindow().getDecorView().getBackground()).setAlpha(0);
        } catch (NullPointerException ignored) {
        }
        return dialog;
    }

    /**
     * Shared by every button handler; it does nothing before show or create, or after
     * setDismissibleOnButtonClick(false).
     */
    public void dismiss() {
        if (dialog != null && dismissible) {
            dialog.dismiss();
        }
    }

    /**
     * Both constructors call load, so dialog_design and the list and view containers exist before
     * any setter touches them.
     */
    public CustomDialog(Context context) {
        super(context);
        load(context);
    }

    public CustomDialog(Context context, int themeResId) {
        super(context, themeResId);
        load(context);
    }

    private void load(Context context) {
        dialog_design = LayoutInflater.from(context).inflate(R.layout.dialog_design, null);
        mListView = dialog_design.findViewById(R.id.mListView);
        mViews = dialog_design.findViewById(R.id.mViews);

        // Title, message and buttons start hidden so only the parts a caller sets appear; the list
        // area and neutral button keep whatever visibility the layout gives them.
        dialog_design.findViewById(R.id.mTitleNormal).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mMessage).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtons).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonPos).setVisibility(View.GONE);
        dialog_design.findViewById(R.id.mButtonNeg).setVisibility(View.GONE);

        setView(dialog_design);
    }

    /**
     * Shows the list area and forwards item clicks, then closes the dialog under the same
     * dismissible rule as the buttons.
     */
    public CustomDialog addAdapter(ListAdapter adapter, final AdapterView.OnItemClickListener onItemClickListener) {
        dialog_design.findViewById(R.id.mListViewArea).setVisibility(View.VISIBLE);
        mListView.setAdapter(adapter);
        mListView.setOnItemClickListener((parent, view, position, id) -> {
            if (onItemClickListener != null)
                onItemClickListener.onItemClick(parent, view, position, id);
            if (dialog != null && dismissible)
                dialog.dismiss();
        });
        return this;
    }

    /**
     * Appends to the mViews container in call order, so several calls stack their views; nothing
     * here removes them.
     */
    public CustomDialog addView(View view) {
        mViews.addView(view);
        return this;
    }

    public CustomDialog removeDivider() {
        mListView.setDivider(null);
        return this;
    }

    /**
     * Read at click time, so it may be called before or after show; it affects only the button and
     * list-item handlers in this class.
     */
    public CustomDialog setDismissibleOnButtonClick(boolean dismissible) {
        this.dismissible = dismissible;
        return this;
    }
}
