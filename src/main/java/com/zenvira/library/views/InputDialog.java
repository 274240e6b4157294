/*
 * Builds an AlertDialog holding a single text field inflated from a layout, and reports the
 * entered text through InputCallback when the positive button is pressed. Setters on Builder only
 * store values in fields, some of them resolved from string resources through the stored context.
 * create() then reads all of them at once to configure the field and the dialog. The callback is
 * the exception: the click listener fetches it from the builder when the button is tapped, so it
 * is read later than the other settings.
 */
package com.zenvira.library.views;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.zenvira.library.R;

@SuppressWarnings("unused")
public abstract class InputDialog
{
    /**
     * Fluent builder where every setter returns this, so calls chain. Any setter left uncalled
     * keeps its empty-string, false or zero default.
     */
    public static class Builder
    {
        private Context _context;
        private InputCallback _callback;
        private DialogInterface.OnDismissListener _dismissCallback;
        private String _title = "";
        private String _message = "";
        private String _okButton = "";
        private String _hintText = "";
        private String _defaultText = "";
        private boolean _numericOnly = false;
        private boolean _singleLine = false;
        /**
         * Zero or less means create() applies no length limit.
         */
        private int _maxLength = 0;

        public Builder(Context context)
        {
            // The context is required up front because create() and each int-taking setter resolve
            // layouts and strings through it.
            if (context == null)
            {
                throw new IllegalArgumentException("Context must not be null.");
            }
            else
            {
                _context = context;
            }
        }

        public Dialog create()
        {
            // Inflated with a null parent; the view is handed to the dialog later through setView.
            View textEntryView = View.inflate(_context, R.layout.input_dialog, null);
            final EditText inputField = (EditText) textEntryView.findViewById(R.id.inputText);
            inputField.setSingleLine(_singleLine);
            // A positive limit replaces any filters on the field with a single LengthFilter, so 10
            // caps input at 10 characters.
            if (_maxLength > 0)
            {
                inputField.setFilters(new InputFilter[]{new InputFilter.LengthFilter(_maxLength)});
            }

            inputField.setFocusable(true);
            inputField.requestFocus();

            // Null and empty default texts are both skipped, which leaves the field empty.
            if (_defaultText != null && _defaultText.length() > 0)
            {
                inputField.setText(_defaultText);
                // Moves the cursor to the end of the prefilled text, so after "abc" it sits at
                // index 3.
                inputField.setSelection(inputField.getText().length());
            }

            if (_hintText != null && _hintText.length() > 0)
            {
                inputField.setHint(_hintText);
            }

            if (_numericOnly)
            {
                inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(_context);

            builder.setTitle(_title);
            builder.setMessage(_message);
            // With a null listener, cancel only closes the dialog and never invokes the callback.
            builder.setNegativeButton(R.string.cancel, null);
            builder.setPositiveButton(_okButton, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Looked up at tap time rather than in create(), so a callback set or replaced
                    // on this builder after create() still receives the text. With no callback
                    // set, the tap just closes the dialog.
                    if (getCallback(Builder.this) != null)
                    {
                        String text = inputField.getText().toString();
                        getCallback(Builder.this).onTextReceived(text);
                    }
                }
            });
            // The default null dismiss listener installs none.
            builder.setOnDismissListener(_dismissCallback);
            builder.setView(textEntryView);

            return builder.create();
        }

        public Builder setDefaultText(int textId)
        {
            _defaultText = _context.getString(textId);
            return this;
        }

        public Builder setDefaultText(String text)
        {
            _defaultText = text;
            return this;
        }

        public Builder setDismissCallback(DialogInterface.OnDismissListener dismissCallback)
        {
            _dismissCallback = dismissCallback;
            return this;
        }

        public Builder setHintText(int textId)
        {
            _hintText = _context.getString(textId);
            return this;
        }

        public Builder setHintText(String text)
        {
            _hintText = text;
            return this;
        }

        public Builder setInputCallback(InputCallback callback)
        {
            _callback = callback;
            return this;
        }

        public Builder setMaxLength(int maxLength)
        {
            _maxLength = maxLength;
            return this;
        }

        public Builder setMessage(int textId)
        {
            _message = _context.getString(textId);
            return this;
        }

        public Builder setMessage(String text)
        {
            _message = text;
            return this;
        }

        public Builder setNumeric(boolean value)
        {
            _numericOnly = value;
            return this;
        }

        public Builder setOkButton(int textId)
        {
            _okButton = _context.getString(textId);
            return this;
        }

        public Builder setOkButton(String text)
        {
            _okButton = text;
            return this;
        }

        public Builder setSingleLine(boolean value)
        {
            _singleLine = value;
            return this;
        }

        public Builder setTitle(int textId)
        {
            _title = _context.getString(textId);
            return this;
        }

        public Builder setTitle(String text)
        {
            _title = text;
            return this;
        }

        /**
         * Static accessor that lets the anonymous click listener reach the builder's current
         * callback.
         */
        static InputCallback getCallback(Builder builder)
        {
            return builder._callback;
        }

    }

    /**
     * Receives the field's contents as a string, which may be empty.
     */
    public interface InputCallback
    {
        void onTextReceived(String text);
    }
}
