/*
 * Builds the app's custom dialog. The nested Builder collects a title, message, button texts and
 * listeners, a custom view and list options. create then inflates R.layout.dialog, wires each part
 * into the layout and sizes the window to 90% of the screen width. The content area shows the
 * first of these that applies: a message, a single-choice list (listMode 0), a plain item list
 * (listMode 2), a custom view. If none applies, the area is hidden. PopupDialog itself only adds
 * showWithAnimation on top of Dialog.
 */
package com.lenovo.powercenter.settings;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;

import java.security.InvalidParameterException;

public final class PopupDialog extends Dialog {

    public PopupDialog(final Context context, final int theme) {
        super(context, theme);
    }

    /**
     * The window animation must be set before show() so the opening transition uses
     * mypopwindow_anim_style. A plain show() uses the theme's default animation.
     */
    public void showWithAnimation() {
        this.getWindow().setWindowAnimations(R.style.mypopwindow_anim_style);
        show();
    }

    /**
     * Call the setters first, then create. Each create builds a new dialog and layout, but also
     * overwrites the button, checkbox and title fields below. After several create calls, those
     * fields point at the views of the latest dialog.
     */
    public static final class Builder {
        private final Context context;
        private String message;
        private String positiveText;
        private String negativeText;
        private String neutralText;
        private String title;
        private View customView;
        private int iconResId;
        private DialogInterface.OnClickListener negativeListener;
        private DialogInterface.OnClickListener neutralListener;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener listItemListener;
        private DialogInterface.OnClickListener singleChoiceListener;

        /**
         * -1 selects neither list branch in create. Only 0 (single choice) and 2 (plain items) are
         * checked.
         */
        private int listMode = -1;

        /**
         * These flags pick the background in the apply*Background methods. Both background fields
         * hold the same transparent color, so either choice gives the same look.
         */
        private boolean negativeDark = false;
        private boolean neutralDark = false;
        private boolean positiveDark = true;

        /**
         * When true, the matching button's click handler dismisses the dialog after the listener
         * has run.
         */
        private boolean dismissOnNegative = true;
        private boolean dismissOnNeutral = true;
        private boolean dismissOnPositive = true;
        /**
         * Controls both back-key cancel and cancel on touch outside the window.
         */
        private boolean cancelable = true;

        /**
         * -1 means no resource and no checked row. In setupListItems a non-null listItems takes
         * precedence over listArrayRes.
         */
        private int listArrayRes = -1;
        private int checkedItem = -1;
        private int singleChoiceArrayRes = -1;
        private String[] listItems = null;

        private final int lightButtonBackground = android.R.color.transparent;
        private final int darkButtonBackground = android.R.color.transparent;

        /**
         * The setup methods assign these button views, and the apply*Background methods use them
         * afterwards.
         */
        private Button negativeButton;
        private Button neutralButton;
        private Button positiveButton;
        private CheckBox remindCheckBox;
        private TextView  titleView;

        public Builder(final Context context) {
            this.context = context;
        }

        /**
         * isModeRemind only makes the don't-remind checkbox visible. The checkbox's preference
         * listener is attached in every case.
         */
        public Dialog create(boolean isModeRemind) {
            final LayoutInflater inflater = (LayoutInflater)context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            final PopupDialog dialog = new PopupDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog, null);
            dialog.setContentView(layout);
            dialog.setCancelable(cancelable);
            // The same flag makes a touch outside the window cancel the dialog, matching
            // setCancelable.
            dialog.setCanceledOnTouchOutside(cancelable);

            final ImageView icon = (ImageView)layout.findViewById(R.id.icon);
            // An iconResId of 0 means no icon, so the ImageView is removed from layout with GONE
            // rather than left as empty space.
            if (iconResId != 0) {
                icon.setVisibility(View.VISIBLE);
                icon.setImageResource(iconResId);
            } else {
                icon.setVisibility(View.GONE);
            }

            titleView = (TextView)layout.findViewById(R.id.title);
            remindCheckBox = (CheckBox) layout.findViewById(R.id.cbModeDailogNoti);
            // There is no else branch, so without isModeRemind the checkbox keeps whatever
            // visibility the layout declares.
            if (isModeRemind) {
                remindCheckBox.setVisibility(View.VISIBLE);
            }
            //CheckBox
            remindCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Mode 0 is Context.MODE_PRIVATE. Checking stores 1 and unchecking stores -1
                    // under is_no_remind, rather than removing the key. commit writes
                    // synchronously on the calling UI thread.
                    SharedPreferences remindvaluesInfo
                            = context.getSharedPreferences("no_remind", 0);
                    if (isChecked) {
                        remindvaluesInfo.edit().putInt("is_no_remind", 1).commit();
                    } else {
                        remindvaluesInfo.edit().putInt("is_no_remind", -1).commit();
                    }
                }
            });
            // If no title was set, null is passed, and TextView shows null as empty text.
            titleView.setText(title);

            // Each setup call hides its own button when that button has no text.
            setupPositiveButton(layout, dialog);

            setupNeutralButton(layout, dialog);

            setupNegativeButton(layout, dialog);

            // A message takes priority: if it is set, list options and customView are ignored even
            // when present.
            if (message != null) {
                ((TextView)layout.findViewById(R.id.message)).setText(message);
            } else if (listMode == 0) {
                setupSingleChoice(layout, dialog);
            } else if (listMode == 2) {
                setupListItems(layout, dialog);
            } else if (customView != null) {
                ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
                ((LinearLayout)layout.findViewById(R.id.content)).addView(customView,
                        new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                ViewGroup.LayoutParams.WRAP_CONTENT));
            } else {
                // With nothing to show, the content area is removed so the dialog collapses to
                // title and buttons.
                layout.findViewById(R.id.content).setVisibility(View.GONE);
            }

            dialog.setContentView(layout);
            WindowManager wm = (WindowManager)context
                    .getSystemService(Context.WINDOW_SERVICE);
            int dispalyWidth = wm.getDefaultDisplay().getWidth();// screen width
            // The compound assignment multiplies as a double and truncates back to int. For
            // example, 1080 becomes 972 and 720 becomes 648.
            dispalyWidth *= 0.9;
            // The width is 90% of the display and the height wraps the content. This must come
            // after setContentView so the window layout is not reset.
            dialog.getWindow().setLayout(dispalyWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            return dialog;
        }

        public Builder setMessage(final int message) {
            // The resource is resolved at once, so the Context must already be able to load
            // resources when the setter runs.
            this.message = (String)context.getText(message);
            return this;
        }

        public Builder setMessage(final String message) {
            this.message = message;
            return this;
        }

        /**
         * Nothing resets this to true. A Builder that called setNotCancelable stays non-cancelable
         * for every later create.
         */
        public Builder setNotCancelable() {
            this.cancelable = false;
            return this;
        }

        public Builder setNegativeButton(final int negativeButtonText,
                final DialogInterface.OnClickListener listener) {
            // A null listener is replaced with a no-op. setupNegativeButton only attaches a click
            // handler when a listener exists, so without this the button would do nothing and
            // never dismiss.
            this.negativeText = (String)context.getText(negativeButtonText);
            if (listener == null) {
                this.negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                };
            } else {
                this.negativeListener = listener;
            }
            return this;
        }

        public Builder setNegativeButton(final String negativeButtonText,
                final DialogInterface.OnClickListener listener) {
            this.negativeText = negativeButtonText;
            if (listener == null) {
                this.negativeListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                };
            } else {
                this.negativeListener = listener;
            }
            return this;
        }

        public Builder setPositiveButton(final int positiveButtonText,
                final DialogInterface.OnClickListener listener) {
            // Same as the negative setter: a null listener is replaced with a no-op so the button
            // still gets a click handler that dismisses.
            this.positiveText = (String)context.getText(positiveButtonText);
            if (listener == null) {
                this.positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                };
            } else {
                this.positiveListener = listener;
            }
            return this;
        }

        public Builder setPositiveButton(final String positiveButtonText,
                final DialogInterface.OnClickListener listener) {
            this.positiveText = positiveButtonText;
            if (listener == null) {
                this.positiveListener = new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int which) {
                    }
                };
            } else {
                this.positiveListener = listener;
            }

            return this;
        }

        public Builder setTitle(final int title) {
            this.title = (String)context.getText(title);
            return this;
        }

        public Builder setTitle(final String title) {
            this.title = title;
            return this;
        }

        /**
         * The view is shown only when no message and no list mode take priority in create. It
         * replaces the content container's children.
         */
        public Builder setView(final View view) {
            this.customView = view;
            return this;
        }

        /**
         * Hiding the button does not return early. Null text and a background are still applied to
         * the hidden button, and a handler is added if neutralListener is set. The divider is
         * hidden along with the button.
         */
        private void setupNeutralButton(final View layout, final PopupDialog dialog) {
            if ((layout == null) || (dialog == null)) {
                throw new InvalidParameterException();
            }

            if (neutralText == null) {
                layout.findViewById(R.id.neutralButton).setVisibility(View.GONE);
                layout.findViewById(R.id.neutralButtonDivider).setVisibility(View.GONE);
            }

            neutralButton = (Button)layout.findViewById(R.id.neutralButton);
            neutralButton.setText(neutralText);
            applyNeutralBackground();

            if (neutralListener != null) {
                ((Button)layout.findViewById(R.id.neutralButton))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                // The listener runs before dismiss with BUTTON_NEUTRAL as which,
                                // so it sees the dialog still showing.
                                neutralListener.onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                if (dismissOnNeutral) {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }

        private void setupPositiveButton(final View layout, final PopupDialog dialog) {
            if ((layout == null) || (dialog == null)) {
                throw new InvalidParameterException();
            }

            // Unlike the neutral and negative buttons, the positive button has no divider to hide.
            // When there is no text, all further setup is skipped.
            if (positiveText == null) {
                layout.findViewById(R.id.positiveButton).setVisibility(View.GONE);
            } else {
                positiveButton = (Button)layout.findViewById(R.id.positiveButton);
                positiveButton.setText(positiveText);
                applyPositiveBackground();
                if (positiveListener != null) {
                    ((Button)layout.findViewById(R.id.positiveButton))
                            .setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(final View v) {
                                    positiveListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                                    if (dismissOnPositive) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            }
        }

        /**
         * Built the same way as the neutral button: hiding the button and its divider does not
         * stop the text, background and handler from being applied.
         */
        private void setupNegativeButton(final View layout, final PopupDialog dialog) {
            if ((layout == null) || (dialog == null)) {
                throw new InvalidParameterException();
            }

            if (negativeText == null) {
                layout.findViewById(R.id.negativeButton).setVisibility(View.GONE);
                layout.findViewById(R.id.negativeButtonDivider).setVisibility(View.GONE);
            }

            negativeButton = (Button)layout.findViewById(R.id.negativeButton);
            negativeButton.setText(negativeText);
            applyNegativeBackground();

            if (negativeListener != null) {
                ((Button)layout.findViewById(R.id.negativeButton))
                        .setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                negativeListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                                if (dismissOnNegative) {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }

        /**
         * Replaces the content container's children with a ListView. A tap passes the row position
         * as which and then dismisses the dialog, but only when listItemListener is set. Without
         * it, taps do nothing and the dialog stays open.
         */
        private void setupListItems(final View layout, final PopupDialog dialog) {
            String[] arrayList = null;
            if (listItems == null) {
                arrayList = context.getResources().getStringArray(listArrayRes);
            } else {
                arrayList = listItems;
            }
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_1, arrayList);
            final ListView list = new ListView(context);
            list.setCacheColorHint(context.getResources().getColor(R.color.transparent_background));
            list.setAdapter(arrayAdapter);
            ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
            ((LinearLayout)layout.findViewById(R.id.content)).addView(list,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    if (listItemListener != null) {
                        listItemListener.onClick(dialog, position);

                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * The rows come from singleChoiceArrayRes, and checkedItem preselects one. A tap only
         * reports its position to singleChoiceListener and does not dismiss, so the user can
         * change the choice before pressing a button.
         */
        private void setupSingleChoice(final View layout, final PopupDialog dialog) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(context,
                    android.R.layout.simple_list_item_single_choice,context.getResources().
                    getStringArray(singleChoiceArrayRes));
            final ListView list = new ListView(context);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setCacheColorHint(context.getResources().getColor(R.color.transparent_background));
            list.setAdapter(arrayAdapter);
            // Keeps row contents from taking focus so taps reach the list's item click listener.
            list.setItemsCanFocus(false);
            list.setItemChecked(checkedItem, true);
            ((LinearLayout)layout.findViewById(R.id.content)).removeAllViews();
            ((LinearLayout)layout.findViewById(R.id.content)).addView(list,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(final AdapterView<?> parent, final View view,
                        final int position, final long id) {
                    if (singleChoiceListener != null) {
                        singleChoiceListener.onClick(dialog, position);
                    }
                }
            });
        }

        /**
         * negativeButton must already be assigned, so this runs only from setupNegativeButton,
         * after findViewById.
         */
        private void applyNegativeBackground() {
            if (negativeDark) {
                negativeButton.setBackgroundResource(lightButtonBackground);
            } else {
                negativeButton.setBackgroundResource(darkButtonBackground);
            }
        }

        /**
         * Runs only from setupNeutralButton, after neutralButton is assigned, which happens even
         * when the button is hidden.
         */
        private void applyNeutralBackground() {
            if (neutralDark) {
                neutralButton.setBackgroundResource(lightButtonBackground);
            } else {
                neutralButton.setBackgroundResource(darkButtonBackground);
            }
        }

        /**
         * Runs only inside setupPositiveButton's non-null-text branch, the only place
         * positiveButton is assigned.
         */
        private void applyPositiveBackground() {
            if (positiveDark) {
                positiveButton.setBackgroundResource(lightButtonBackground);
            } else {
                positiveButton.setBackgroundResource(darkButtonBackground);
            }
        }
    }
}
