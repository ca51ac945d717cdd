/*
 * Builds a themed dialog from a fixed layout with a title, an optional icon, up to three buttons
 * and one body. The body is a text message, a plain list, a single-choice list or a
 * caller-supplied view. Callers chain Builder setters, which only record text, resource ids,
 * listeners and flags, and then call create(). create() inflates the layout, fills each part from
 * those recorded values and returns the dialog without showing it. create() also stores the title
 * view, button bar and button views on the Builder, so reSetTitle and the visibility setters act
 * on the most recently created dialog.
 */
package com.lenovo.powercenter.ui.gadget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.powercenter.R;

import java.security.InvalidParameterException;

/**
 * 自定义的对话框。
 */
public final class CustomDialog extends Dialog {

    /**
     * Uses the platform's default dialog theme; create() never calls this form and uses the
     * two-argument constructor instead.
     */
    public CustomDialog(Context context) {
        super(context);
    }

    /**
     * theme is a style resource id passed straight to Dialog; create() passes R.style.Dialog here.
     */
    public CustomDialog(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Each setter overwrites the earlier value for its part and returns this, so calls can be
     * chained in any order before create(). The order only matters between the list setters,
     * because setItems and setSingleChoiceItems share mContentType and the last one called sets
     * it.
     */
    public static final class Builder {
        /**
         * Codes stored in mContentType by the list setters; create() compares mContentType against
         * the single-choice and plain-list codes to pick the body.
         */
        private static final int SINGLE_CHOICE_LIST = 0;
        private static final int MULTIPE_CHOICE_LIST = 1;
        private static final int NO_CHOICE_LIST = 2;
        private final Context mContext;
        private String mMessage;
        private String mTitle;
        /**
         * Background used for any button whose colour flag is true; mCancelBtnSelector is used
         * when the flag is false.
         */
        private final int mPositiveBtnSelector = R.drawable.lnui_switch_bubble;
        private final int mCancelBtnSelector = R.drawable.lnui_cancel_bg;
        /**
         * This field and the view fields below stay null until create() assigns them, which is why
         * the visibility setters and reSetTitle test for null before using them.
         */
        private LinearLayout mButtonLL;
        private Button mPositiveButton;
        private String mPositiveButtonText;
        private Button mNegativeButton;
        private String mNegativeButtonText;
        private String mNeutralButtonText;
        private Button mNeutralButton;
        private TextView mTitleView;
        /**
         * These listener fields stay null until the matching setter runs. The setters replace a
         * null listener with a no-op, so null here only means the setter was never called, and
         * then create() attaches no click handler to that button.
         */
        private OnClickListener mNegativeButtonClickListener;
        private OnClickListener mPositiveButtonClickListener;
        private OnClickListener mNeutralButtonClickListener;
        private View mContentView;
        /**
         * -1 means no list setter was called; create() then falls through to the custom view
         * branch.
         */
        private int mContentType = -1;
        private boolean mIsColorNegaBn = false;
        private boolean mIsColorNeuBn = false;
        /**
         * Only the positive button starts with the coloured background; the negative and neutral
         * buttons start with the cancel background.
         */
        private boolean mIsColorPosiBn = true;
        /**
         * When true, a click dismisses the dialog after that button's listener returns. Only the
         * three-argument setNegativeButton, setNeutralButton and setPositiveButton calls can
         * change these flags.
         */
        private boolean mIsNegaBnAutoDismiss = true;
        private boolean mIsNeuBnAutoDismiss = true;
        private boolean mIsPosiBnAutoDismiss = true;
        /**
         * 普通的列表
         */
        private int mNoChoiceList = -1;
        /**
         * Receives the tapped row's zero-based position as its which argument;
         * listItemNoChoiceList dismisses the dialog after calling it.
         */
        private OnClickListener mNoChoiceListonClickListener;
        /**
         * 单选列表。列表的1个选项值。
         */
        private int mSingleChoiceCheckedId = -1;
        /**
         * 单选列表。列表的所有项值。
         */
        private int mSingleChoiceItemsId = -1;
        /**
         * Called with the tapped row position on each tap; the single-choice list never dismisses
         * the dialog itself.
         */
        private OnClickListener mSingleChoiceItemsCheckListener;
        // 自定义的列表，没使用数组资源
        private String[] mNoChoiceItems = null;

        /**
         * 自定义图标
         */
        private int mIcon;

        /**
         * Only the context is stored; all other settings keep their field defaults until a setter
         * changes them.
         */
        public Builder(Context context) {
            mContext = context;
        }

        /**
         * Create the custom dialog
         */
        @SuppressWarnings("deprecation")
        public Dialog create() {
            // The inflater comes from the Builder's context, which is also used for the dialog and
            // for every string and array lookup.
            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // instantiate the dialog with the custom Theme
            final CustomDialog dialog = new CustomDialog(mContext, R.style.Dialog);
            // Inflated with no parent because the whole tree becomes the dialog's content view on
            // the next line.
            final View layout = inflater.inflate(R.layout.common_dialog, null);
            dialog.setContentView(layout);
            // Back key and outside taps both cancel the dialog by default, so a dialog with no
            // buttons can still be closed.
            dialog.setCancelable(true);// 默认支持返回键取消对话框
            dialog.setCanceledOnTouchOutside(true);

            final ImageView iconView = (ImageView)layout.findViewById(R.id.common_dialog_icon);
            // Zero is the unset value, so a Builder without setIcon hides the icon view with GONE
            // and the header keeps no space for it.
            if (this.mIcon != 0) {
                iconView.setVisibility(View.VISIBLE);
                iconView.setImageResource(mIcon);
            } else {
                iconView.setVisibility(View.GONE);
            }
            // Kept on the Builder so setButtonVisible can later hide or show the whole button bar
            // of this dialog.
            mButtonLL = (LinearLayout)layout.findViewById(R.id.common_dialog_button_ll);
            mTitleView = (TextView)layout.findViewById(R.id.common_dialog_title_xml);
            mTitleView.setText(mTitle);
            // Buttons are configured before the body. listItemNoChoiceList later hides the button
            // bar, so a plain-list dialog shows no buttons even when button texts were set.
            createAndConfigPositBn(layout, dialog);
            createAndConfigNeutBn(layout, dialog);
            createNegAndConfigBn(layout, dialog);
            // 设置内容
            if (mMessage != null) {
                // 仅有信息
                ((TextView) layout.findViewById(R.id.common_dialog_text_xml))
                        .setText(mMessage);
            } else if (mContentType == SINGLE_CHOICE_LIST) {
                // Reached only when no message was set, because a message takes precedence. For
                // example, setMessage("x") followed by setSingleChoiceItems(...) still shows only
                // the text.
                listItemSingleChoiceMode(layout, dialog);
            } else if (mContentType == NO_CHOICE_LIST) {
                // Same precedence rule: the plain list is used only when mMessage is null and
                // setItems was the last list setter called.
                listItemNoChoiceList(layout, dialog);
            } else {
                // The custom view is used only with no message and no list type. removeAllViews
                // clears the content area's default children, such as the message text view,
                // before the custom view is added at full width.
                if (mContentView != null) {
                    // if no message set
                    // add the contentView to the dialog body
                    ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml))
                            .removeAllViews();
                    ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml)).addView(
                            mContentView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            // Sets the same layout again now that its children are filled in. The dialog is
            // returned without being shown, so the caller must call show().
            dialog.setContentView(layout);
            return dialog;
        }

        /**
         * 动态设置标题
         * 
         * @param title String
         */
        public Builder reSetTitle(String title) {
            // Stores the title for a later create() and, if a dialog has already been created,
            // updates that dialog's title view at once.
            mTitle = title;
            if (mTitleView != null) {
                mTitleView.setText(title);
            }
            return this;
        }

        /**
         * Has no effect before create(), because mButtonLL is still null then; afterwards it
         * affects only the most recently created dialog.
         */
        public Builder setButtonVisible(boolean isVisible) {
            if (mButtonLL != null) {
                if (isVisible) {
                    this.mButtonLL.setVisibility(View.VISIBLE);
                } else {
                    mButtonLL.setVisibility(View.GONE);
                }
            }
            return this;
        }

        /**
         * The colour flags are read only inside create(), so changing them after create() does not
         * restyle an existing dialog's buttons.
         */
        public Builder setColorNegativeButton(boolean isColorNegativeButton) {
            mIsColorNegaBn = isColorNegativeButton;
            return this;
        }

        public Builder setColorNeutralButton(boolean isColorNeutralButton) {
            mIsColorNeuBn = isColorNeutralButton;
            return this;
        }

        public Builder setColorPositiveButton(boolean isColorPositiveButton) {
            mIsColorPosiBn = isColorPositiveButton;
            return this;
        }

        /**
         * 设置自定义图标。值为0时不显示图标
         * 
         * @param resId 图标资源值
         */
        public Builder setIcon(int resId) {
            // Zero hides the icon; any other value must be a drawable resource id, because
            // create() passes it to setImageResource.
            mIcon = resId;
            return this;
        }

        /**
         * 设置列表内容
         * 
         * @param int 列表资源值
         */
        public Builder setItems(int itemsId, DialogInterface.OnClickListener listener) {
            // mNoChoiceItems is not cleared here. If setItems(String[]) was called earlier,
            // listItemNoChoiceList shows that array instead of this resource.
            mContentType = NO_CHOICE_LIST;// 普通列表
            mNoChoiceList = itemsId;
            // A null listener becomes a no-op, so tapping a row still dismisses the dialog through
            // listItemNoChoiceList.
            if (listener == null) {
                // 空操作
                mNoChoiceListonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNoChoiceListonClickListener = listener;
            }
            return this;
        }

        public Builder setItems(String[] itemsId, DialogInterface.OnClickListener listener) {
            mContentType = NO_CHOICE_LIST;// 普通列表
            // The array is kept by reference, and listItemNoChoiceList prefers it over any
            // resource id passed to the other setItems.
            mNoChoiceItems = itemsId;
            if (listener == null) {
                // 空操作
                mNoChoiceListonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNoChoiceListonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the Dialog message from resource
         * 
         * @param message
         * @return
         */
        public Builder setMessage(int message) {
            // The string is resolved now with the Builder's context, so the id must name a string
            // resource when this is called, not when create() runs.
            mMessage = (String) mContext.getText(message);
            return this;
        }

        /**
         * Set the Dialog message from String
         * 
         * @param message
         * @return
         */
        public Builder setMessage(String message) {
            // Passing null clears the message and lets create() fall back to a list or a custom
            // view body.
            mMessage = message;
            return this;
        }

        /**
         * Set the negative button resource and it's listener
         * 
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText,
                DialogInterface.OnClickListener listener) {
            // The text is resolved immediately. This two-argument form leaves mIsNegaBnAutoDismiss
            // as it was, true unless a three-argument call changed it.
            mNegativeButtonText = (String) mContext.getText(negativeButtonText);
            if (listener == null) {
                // 空操作
                mNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNegativeButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the negative button text and it's listener
         * 
         * @param negativeButtonText
         * @param listener
         * @return
         */
        public Builder setNegativeButton(int negativeButtonText,
                DialogInterface.OnClickListener listener, boolean isDismissDialog) {
            // With isDismissDialog false, a click runs the listener and leaves the dialog open, so
            // the listener must dismiss it when needed.
            mIsNegaBnAutoDismiss = isDismissDialog;
            mNegativeButtonText = (String) mContext.getText(negativeButtonText);
            if (listener == null) {
                // 空操作
                mNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNegativeButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the negative button text and it's listener
         * 
         * @param negativeButtonText String
         * @param listener DialogInterface.OnClickListener
         */
        public Builder setNegativeButton(String negativeButtonText,
                DialogInterface.OnClickListener listener) {
            // Like the resource form, this keeps the current auto-dismiss flag for the negative
            // button.
            mNegativeButtonText = negativeButtonText;
            if (listener == null) {
                // 空操作
                mNegativeButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNegativeButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Has no effect before create(). Because the negative button view is always stored, this
         * can also reveal a button that create() hid for lack of text.
         */
        public Builder setNegativeButtonVisible(boolean isVisible) {
            if (mNegativeButton != null) {
                if (isVisible) {
                    mNegativeButton.setVisibility(View.VISIBLE);
                } else {
                    mNegativeButton.setVisibility(View.GONE);
                }
            }
            return this;
        }

        /**
         * Set the neutral button resource and it's listener
         * 
         * @param neutralButtonText
         * @param listener
         * @return
         */
        public Builder setNeutralButton(int neutralButtonText,
                DialogInterface.OnClickListener listener) {
            // The neutral button text is resolved now; the auto-dismiss flag keeps its current
            // value.
            mNeutralButtonText = (String) mContext.getText(neutralButtonText);
            if (listener == null) {
                // 空操作
                mNeutralButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNeutralButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the neutral button resource and it's listener
         * 
         * @param neutralButtonText
         * @param listener
         * @return
         */
        public Builder setNeutralButton(int neutralButtonText,
                DialogInterface.OnClickListener listener, boolean isDismissDialog) {
                // With isDismissDialog false, a neutral click runs the listener and leaves the
                // dialog open.
                mIsNeuBnAutoDismiss = isDismissDialog;
            mNeutralButtonText = (String) mContext.getText(neutralButtonText);
            if (listener == null) {
                // 空操作
                mNeutralButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNeutralButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the neutral button resource and it's listener
         * 
         * @param neutralButtonText
         * @param listener
         * @return
         */
        public Builder setNeutralButton(String neutralButtonText,
                DialogInterface.OnClickListener listener) {
            // The String form also keeps the current neutral auto-dismiss flag.
            mNeutralButtonText = neutralButtonText;
            if (listener == null) {
                // 空操作
                mNeutralButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mNeutralButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Works only after create(), like setNegativeButtonVisible, and can likewise reveal a
         * neutral button hidden for lack of text.
         */
        public Builder setNeutralButtonVisible(boolean isVisible) {
            if (mNeutralButton != null) {
                if (isVisible) {
                    mNeutralButton.setVisibility(View.VISIBLE);
                } else {
                    mNeutralButton.setVisibility(View.GONE);
                }
            }
            return this;
        }

        /**
         * 该监听不会被使用
         * 
         * @param onCancelListener DialogInterface.OnCancelListener
         * @return
         */
        public Builder setOnCancelListener(DialogInterface.OnCancelListener onCancelListener) {
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         * 
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText,
                DialogInterface.OnClickListener listener) {
            // The positive text is resolved now. Without text, create() hides the positive button
            // and attaches no handler.
            mPositiveButtonText = (String) mContext.getText(positiveButtonText);
            if (listener == null) {
                // 空操作
                mPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mPositiveButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the positive button resource and it's listener
         * 
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(int positiveButtonText,
                DialogInterface.OnClickListener listener, boolean isDismissDialog) {
            // With isDismissDialog false, a positive click runs the listener but keeps the dialog
            // open.
            mIsPosiBnAutoDismiss = isDismissDialog;
            mPositiveButtonText = (String) mContext.getText(positiveButtonText);
            if (listener == null) {
                // 空操作
                mPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mPositiveButtonClickListener = listener;
            }
            return this;
        }

        /**
         * Set the positive button text and it's listener
         * 
         * @param positiveButtonText
         * @param listener
         * @return
         */
        public Builder setPositiveButton(String positiveButtonText,
                DialogInterface.OnClickListener listener) {
            // The String form keeps the current positive auto-dismiss flag.
            mPositiveButtonText = positiveButtonText;
            if (listener == null) {
                // 空操作
                mPositiveButtonClickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mPositiveButtonClickListener = listener;
            }
            return this;
        }

        /**
         * mPositiveButton is assigned only when positive text was set before create(), so this
         * does nothing for a dialog created without positive text.
         */
        public Builder setPositiveButtonVisible(boolean isVisible) {
            if (mPositiveButton != null) {
                if (isVisible) {
                    mPositiveButton.setVisibility(View.VISIBLE);
                } else {
                    mPositiveButton.setVisibility(View.GONE);
                }
            }
            return this;
        }

        /**
         * 设置单选列表内容
         * 
         * @param int 列表资源值
         */
        public Builder setSingleChoiceItems(int singleChoiceItemsId, int singleChoiceCheckedId,
                DialogInterface.OnClickListener listener) {
            // This overrides an earlier setItems, because both setters write mContentType, but a
            // message set with setMessage still takes precedence in create().
            mContentType = SINGLE_CHOICE_LIST;// 单选列表
            mSingleChoiceItemsId = singleChoiceItemsId;
            // The checked value is a zero-based row position. For example, 2 pre-checks the third
            // entry of the array resource.
            mSingleChoiceCheckedId = singleChoiceCheckedId;
            if (listener == null) {
                // 空操作
                mSingleChoiceItemsCheckListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                };
            } else {
                mSingleChoiceItemsCheckListener = listener;
            }
            return this;
        }

        /**
         * Set the Dialog title from resource
         * 
         * @param title
         * @return
         */
        public Builder setTitle(int title) {
            // The title is resolved now with the Builder's context; create() copies mTitle into
            // the title view.
            mTitle = (String) mContext.getText(title);
            return this;
        }

        /**
         * Set the Dialog title from String
         * 
         * @param title
         * @return
         */
        public Builder setTitle(String title) {
            // Stored only. A dialog that has already been created keeps its old title; use
            // reSetTitle to change it.
            mTitle = title;
            return this;
        }

        /**
         * Set a custom content view to the Dialog
         * 
         * @param v
         * @return
         */
        public Builder setView(View v) {
            // Shown only when create() finds no message and no list type, and then it fills the
            // content area at full width.
            mContentView = v;
            return this;
        }

        /**
         * 处理并显示中间按钮
         * 
         * @param layout
         * @param dialog
         */
        private void createAndConfigNeutBn(View layout, final CustomDialog dialog) {
            // Throws the java.security InvalidParameterException, an unchecked exception, when
            // either argument is null.
            if ((null == layout) || (null == dialog)) {
                throw new InvalidParameterException();
            }
            // Unlike the positive button, the method continues after hiding. The neutral button
            // still gets its (possibly null) text, its background and its click handler, so
            // setNeutralButtonVisible(true) can show it later.
            if (mNeutralButtonText == null) {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.common_dialog_btn_neu_xml).setVisibility(View.GONE);
            }

            mNeutralButton = (Button)layout.findViewById(R.id.common_dialog_btn_neu_xml);
            mNeutralButton.setText(mNeutralButtonText);
            setNeutralButtonSelector();
            // The handler calls the listener with BUTTON_NEUTRAL first and dismisses only
            // afterwards, so the listener runs while the dialog is still showing.
            if (mNeutralButtonClickListener != null) {
                ((Button) layout.findViewById(R.id.common_dialog_btn_neu_xml))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                mNeutralButtonClickListener
                                        .onClick(dialog, DialogInterface.BUTTON_NEUTRAL);
                                if (mIsNeuBnAutoDismiss) {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }

        /**
         * 处理并显示右边按钮
         * 
         * @param layout
         * @param dialog
         */
        private void createAndConfigPositBn(View layout, final CustomDialog dialog) {
            if ((null == layout) || (null == dialog)) {
                throw new InvalidParameterException();
            }

            // Without text, the positive button is hidden and mPositiveButton is not assigned; the
            // text, background and handler are set only in the else branch.
            if (mPositiveButtonText == null) {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.common_dialog_btn_pos_xml).setVisibility(View.GONE);
            } else {
                mPositiveButton = (Button)layout.findViewById(R.id.common_dialog_btn_pos_xml);
                mPositiveButton.setText(mPositiveButtonText);
                setPositiveButtonSelector();
                if (mPositiveButtonClickListener != null) {
                    ((Button) layout.findViewById(R.id.common_dialog_btn_pos_xml))
                            .setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The listener runs before the optional dismiss, and which is
                                    // always BUTTON_POSITIVE, so one listener can serve several
                                    // buttons.
                                    mPositiveButtonClickListener.onClick(dialog,
                                            DialogInterface.BUTTON_POSITIVE);
                                    if (mIsPosiBnAutoDismiss) {
                                        dialog.dismiss();
                                    }
                                }
                            });
                }
            }
        }

        /**
         * 处理并显示左边的按钮
         * 
         * @param layout
         * @param dialog
         */
        private void createNegAndConfigBn(View layout, final CustomDialog dialog) {
            if ((null == layout) || (null == dialog)) {
                throw new InvalidParameterException();
            }
            // Same pattern as the neutral button: when hidden, the negative button is still
            // stored, labelled and wired, so it can be shown later.
            if (mNegativeButtonText == null) {
                // if no confirm button just set the visibility to GONE
                layout.findViewById(R.id.common_dialog_btn_neg_xml).setVisibility(View.GONE);
            }

            mNegativeButton = (Button)layout.findViewById(R.id.common_dialog_btn_neg_xml);
            mNegativeButton.setText(mNegativeButtonText);
            setNegativeButtonSelector();
            if (mNegativeButtonClickListener != null) {
                ((Button) layout.findViewById(R.id.common_dialog_btn_neg_xml))
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // The listener receives BUTTON_NEGATIVE and runs before any
                                // auto-dismiss.
                                mNegativeButtonClickListener.onClick(dialog,
                                        DialogInterface.BUTTON_NEGATIVE);
                                if (mIsNegaBnAutoDismiss) {
                                    dialog.dismiss();
                                }
                            }
                        });
            }
        }

        /**
         * Builds the plain list body and hides the whole button bar, so tapping a row, pressing
         * back or touching outside closes the dialog.
         */
        private void listItemNoChoiceList(View layout, final CustomDialog dialog) {
            final String[] listContent;
            if (mNoChoiceItems == null) {
                // Used only when no String[] was given. The id must name a string-array resource;
                // the field's default of -1 would not name one.
                listContent = mContext.getResources().getStringArray(mNoChoiceList);
            } else {
                listContent = mNoChoiceItems;
            }
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_1, listContent);
            final ListView list = new ListView(mContext);
            // A transparent cache colour hint lets the list show the dialog background while
            // scrolling.
            list.setCacheColorHint(mContext.getResources().getColor(R.color.transparent));
            list.setAdapter(arrayAdapter);
            ((LinearLayout) layout.findViewById(R.id.common_dialog_button_ll)).setVisibility(View.GONE);
            ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml)).removeAllViews();
            ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml)).addView(list,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Each tap passes the row position to the listener and then always dismisses the
            // dialog, whatever the auto-dismiss flags say. For example, tapping the first row
            // calls onClick(dialog, 0) and closes the dialog.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mNoChoiceListonClickListener != null) {
                        mNoChoiceListonClickListener.onClick(dialog, position);
                        dialog.dismiss();
                    }
                }
            });
        }

        /**
         * Builds a single-choice list from a string-array resource. Unlike the plain list, it
         * keeps the button bar visible, so the buttons can confirm or cancel the choice.
         */
        private void listItemSingleChoiceMode(View layout, final CustomDialog dialog) {
            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext,
                    android.R.layout.simple_list_item_single_choice, mContext
                            .getResources().getStringArray(mSingleChoiceItemsId));
            final ListView list = new ListView(mContext);
            list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            list.setCacheColorHint(mContext.getResources().getColor(R.color.transparent));
            list.setAdapter(arrayAdapter);
            // Rows do not take focus, so taps reach the list's item click listener and its
            // checked-state handling.
            list.setItemsCanFocus(false);
            // Pre-checks the row at the stored position; this runs after setAdapter so the row
            // exists.
            list.setItemChecked(mSingleChoiceCheckedId, true);
            ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml)).removeAllViews();
            ((LinearLayout) layout.findViewById(R.id.common_dialog_content_xml)).addView(list,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
            // Taps report the position to the listener but never dismiss the dialog; the ListView
            // itself moves the check mark in single-choice mode.
            list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (mSingleChoiceItemsCheckListener != null) {
                        mSingleChoiceItemsCheckListener.onClick(dialog, position);
                    }
                }
            });
        }

        /**
         * Called from create() after mNegativeButton has been assigned; the colour flag picks
         * between the two stored background drawables.
         */
        private void setNegativeButtonSelector() {
            if (mIsColorNegaBn) {
                mNegativeButton.setBackgroundResource(mPositiveBtnSelector);
            } else {
                mNegativeButton.setBackgroundResource(mCancelBtnSelector);
            }
        }

        /**
         * Same choice for the neutral button, made once during create().
         */
        private void setNeutralButtonSelector() {
            if (mIsColorNeuBn) {
                mNeutralButton.setBackgroundResource(mPositiveBtnSelector);
            } else {
                mNeutralButton.setBackgroundResource(mCancelBtnSelector);
            }
        }

        /**
         * Called only from the positive-text branch of create(), so mPositiveButton is never null
         * here.
         */
        private void setPositiveButtonSelector() {
            if (mIsColorPosiBn) {
                mPositiveButton.setBackgroundResource(mPositiveBtnSelector);
            } else {
                mPositiveButton.setBackgroundResource(mCancelBtnSelector);
            }
        }
    }
}
