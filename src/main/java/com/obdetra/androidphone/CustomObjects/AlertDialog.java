/*
 * Dialog builder that lays every dialog out in one inflated custom layout instead of the
 * framework's title and message areas. The title and message setters only store their text, and
 * createDialog writes it into the layout's own TextViews; both create and show run createDialog.
 * Button labels are parsed as HTML before they reach the framework builder. Views tagged "CUSTOM"
 * go into a container inside that layout, and other views replace the dialog view. show needs an
 * Activity context and skips showing when that Activity is finishing.
 */
package com.obdetra.androidphone.CustomObjects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.brivivik.androidphone_free.R;

public class AlertDialog extends android.app.AlertDialog
{

    protected AlertDialog(Context context)
    {
        super(context);
    }

    protected AlertDialog(Context context, int theme)
    {
        super(context, theme);
    }

    protected AlertDialog(Context context, boolean cancelable, OnCancelListener onCancelListener)
    {
        super(context, cancelable, onCancelListener);
    }

    /**
     * Overrides the framework setters so they return this subclass, which keeps chained calls
     * going through the custom title, message, label and view handling.
     */
    public static class Builder extends android.app.AlertDialog.Builder
    {

        private Context mContext;
        private RelativeLayout viewCustomContent;
        private TextView txtTitle, txtMessage;
        private ScrollView scrollViewTitle;
        private String buttonsSpanStart;
        private String buttonsSpanEnd;
        private View mDialogView;
        private CharSequence message = null, title = null;
        private int colorTextButtons;

        public Builder(Context context)
        {
            super(context);
            mContext = context;
            commonInit();
        }

        @TargetApi(11)
        public Builder(Context context, int theme)
        {
            super(context, theme);
            mContext = context;
            commonInit();
        }

        private void commonInit()
        {
            // The layout must be set before viewCustomContent is looked up: the overridden setView
            // then still sees a null container and passes the layout to the framework builder
            // instead of adding it into itself.
            mDialogView = View.inflate(mContext, R.layout.component_dialog, null);
            setView(mDialogView);

            colorTextButtons = mContext.getResources().getColor(R.color.APP_COLOR_MW3_LIGHT_BLUE);

            scrollViewTitle = (ScrollView) mDialogView.findViewById(R.id.scrollViewTitle);
            txtTitle = (TextView) mDialogView.findViewById(R.id.txtTitle);
            txtMessage = (TextView) mDialogView.findViewById(R.id.txtMessage);
            txtMessage.setTextColor(mContext.getResources().getColor(R.color.black));
            viewCustomContent = (RelativeLayout) mDialogView.findViewById(R.id.viewCustomContent);

            buttonsSpanStart = "";
            buttonsSpanEnd = "";

            GraphicsHelper.applyCustomFont(mContext, mDialogView);
        }

        private void createDialog()
        {
            // A message alone is moved into the title view and the message view hidden; a title
            // alone hides the message; both are shown when both exist; with neither, the title's
            // scroll view and the message are hidden. A second run, as in show, sees the copied
            // title and takes the both-set branch, but the message view stays hidden because
            // nothing makes it visible again.
            if (title == null && message != null)
            {
                setTitle(message);
                txtTitle.setText(title);
                txtMessage.setVisibility(View.GONE);
            } else if (title != null && message == null)
            {
                txtTitle.setText(title);
                txtMessage.setVisibility(View.GONE);
            } else if (title != null && message != null)
            {
                txtTitle.setText(title);
                txtMessage.setText(message);
            } else if (title == null && message == null)
            {
                scrollViewTitle.setVisibility(View.GONE);
                txtMessage.setVisibility(View.GONE);
            }
        }

        @Override
        public android.app.AlertDialog create()
        {
            createDialog();
            // Back-button cancel is always turned on here, overriding any earlier setCancelable on
            // this builder.
            setCancelable(true);

            return super.create();
        }

        @Override
        public Builder setMessage(int messageResId)
        {
            // Only stored; createDialog places the text when the dialog is built.
            this.message = mContext.getResources().getString(messageResId);
            return this;
        }

        @Override
        public Builder setMessage(CharSequence message)
        {
            this.message = message;
            return this;
        }

        @Override
        public Builder setNegativeButton(int textId, DialogInterface.OnClickListener listener)
        {
            // Resource overloads resolve the string and go through the CharSequence overload, so
            // the HTML handling applies to them too.
            setNegativeButton(mContext.getResources().getString(textId), listener);
            return this;
        }

        @Override
        public Builder setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener)
        {
            // The label is wrapped in buttonsSpanStart and buttonsSpanEnd and parsed with
            // Html.fromHtml, so markup is rendered and entities decoded, e.g. "Save &amp; exit"
            // shows as "Save & exit".
            super.setNegativeButton(Html.fromHtml(buttonsSpanStart + text + buttonsSpanEnd), listener);
            return this;
        }

        @Override
        public Builder setNeutralButton(int textId, final DialogInterface.OnClickListener listener)
        {
            setNeutralButton(mContext.getResources().getString(textId), listener);
            return this;
        }

        @Override
        public Builder setNeutralButton(CharSequence text, final DialogInterface.OnClickListener listener)
        {
            super.setNeutralButton(Html.fromHtml(buttonsSpanStart + text + buttonsSpanEnd),listener);


            return this;
        }

        @Override
        public Builder setPositiveButton(int textId, final DialogInterface.OnClickListener listener)
        {
            setPositiveButton(mContext.getResources().getString(textId), listener);
            return this;
        }

        @Override
        public Builder setPositiveButton(CharSequence text, final DialogInterface.OnClickListener listener)
        {
            super.setPositiveButton(Html.fromHtml(buttonsSpanStart + text + buttonsSpanEnd), listener);
            return this;
        }

        @Override
        public Builder setTitle(int titleId)
        {
            this.title = mContext.getResources().getString(titleId);
            return this;
        }

        @Override
        public Builder setTitle(CharSequence title)
        {
            this.title = title;
            return this;
        }

        @Override
        public Builder setView(View view)
        {
            // Only a view whose tag is the String "CUSTOM" is nested in viewCustomContent, and
            // only once that container exists; any other view goes to the framework builder and
            // replaces the dialog's whole view, including the inflated layout.
            if (viewCustomContent != null && view.getTag() instanceof String && ((String) view.getTag()).equals("CUSTOM"))
            {
                viewCustomContent.addView(view);
                return this;
            } else
            {
                return (Builder) super.setView(view);
            }
        }

        @Override
        public android.app.AlertDialog show()
        {
            createDialog();
            setCancelable(true);

            // The context is cast to Activity, so a non-Activity context throws ClassCastException
            // here; when the Activity is finishing, the dialog is created but not shown, and it is
            // still returned.
            Activity activity = (Activity) mContext;
            // create runs createDialog and setCancelable a second time before building the dialog.
            android.app.AlertDialog dialog = create();

            if (activity != null && !activity.isFinishing())
            {
                dialog.show();
                // Touches outside the dialog don't cancel it, though the back button still does
                // because of setCancelable(true).
                dialog.setCanceledOnTouchOutside(false);
            }

            return dialog;
        }
    }

}
